package app.utils.docs.dummy;

/**
 * Activate when value of Variable Changes
 */
public class dummyDocWhenValueChangesEvent {}
