/*
 * An empty class with no fields or methods, so whatever it signals lies in its type alone.
 */
package app.section.logs.msg;

public class RefreshLogMsg {

}
