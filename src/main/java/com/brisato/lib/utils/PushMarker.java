/*
 * Declares an empty package-private interface with no methods, usable only as a type.
 */
package com.brisato.lib.utils;

interface PushMarker
{
}
