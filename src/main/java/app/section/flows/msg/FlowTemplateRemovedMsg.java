/*
 * Declares an empty class with no fields or methods, so an instance carries nothing but its type.
 */
package app.section.flows.msg;

public class FlowTemplateRemovedMsg {


}
