package app.utils.docs.dummy;

/**
 * Activate when Virtual Cam Changes its State
 */
public class dummyDocObsWhenVirtualCamChanges {}
