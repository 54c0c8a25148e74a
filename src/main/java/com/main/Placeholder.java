/*
 * Declares an empty package-private class that has no members or behaviour.
 */
package com.main;

class Placeholder{}
