/*
 * Field-less marker message whose type alone requests starting services.
 */
package app.os.macos.msg;

public class RequestStartServicesMsg {}
