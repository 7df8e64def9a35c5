package app.utils.docs.dummy;

/**
 * Activate when Recording state of Xsplit Changes
 */
public class dummyDocXsplitWhenRecordingStateChanges {}
