/*
 * Lists three page-list view options; the enum holds nothing else.
 */
package app.core.pages;

public enum PagesListTypeEnum {
    VIEW_FOR_PAGES_ONLY,
    VIEW_FOR_PAGES_AND_SPECIALS,
    VIEW_FOR_PAGES_AND_WILDCARD
}
