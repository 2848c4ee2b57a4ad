/*
 * Declares an empty Fragment_Join class with no fields or methods.
 */
package info.plus.dental.fragment;

public class Fragment_Join
{
}
