/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ralmeza.edgelib;

class PlaceholderTwo
{
}
