/*
 * Empty class with no fields or methods; only its type carries meaning.
 */
package app.core.connection.multiv2.msg;

public class ConnectionStatesChangedMsg {

}
