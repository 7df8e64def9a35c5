/*
 * An empty class with no fields or methods, holding no state.
 */
package app.core.pages;

public class PageSettings 
{
}
