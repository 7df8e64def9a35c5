/*
 * Field-less marker message requesting the active running macOS bundle IDs.
 */
package app.os.macos.msg;

public class RequestActiveRunningMacosBundleIdsMsg {}
