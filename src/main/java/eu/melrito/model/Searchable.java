package eu.melrito.model;

/**
 * An item of a searchable list.
 */
public interface Searchable {
    /**
     * Text shown in the list.
     */
    String getText();

    /**
     * Lower-case text without diacritics that the search matches against.
     */
    String getNormalizedText();
}
