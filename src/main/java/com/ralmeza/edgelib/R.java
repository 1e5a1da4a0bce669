package com.ralmeza.edgelib;

public final class R {
}
