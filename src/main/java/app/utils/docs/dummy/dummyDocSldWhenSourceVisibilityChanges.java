package app.utils.docs.dummy;

/**
 * Activate when Source Visibility Changes
 */
public class dummyDocSldWhenSourceVisibilityChanges {}
