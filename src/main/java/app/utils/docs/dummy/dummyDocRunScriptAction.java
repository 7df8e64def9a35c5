package app.utils.docs.dummy;

/**
 * Run custom script file
 */
public class dummyDocRunScriptAction {}
