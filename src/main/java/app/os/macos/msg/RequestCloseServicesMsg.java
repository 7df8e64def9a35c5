/*
 * Field-less marker message whose type alone requests closing services.
 */
package app.os.macos.msg;

public class RequestCloseServicesMsg {}
