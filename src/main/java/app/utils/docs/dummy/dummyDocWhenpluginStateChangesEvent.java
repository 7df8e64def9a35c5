package app.utils.docs.dummy;

/**
 * Activate when state of plugin changes
 */
public class dummyDocWhenpluginStateChangesEvent {}
