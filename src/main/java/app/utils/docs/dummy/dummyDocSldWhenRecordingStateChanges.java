package app.utils.docs.dummy;

/**
 * Activate when Recording state of SLobs Changes
 */
public class dummyDocSldWhenRecordingStateChanges {}
