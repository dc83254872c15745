package sections;

/**
 * An item of a sectioned list: items with the same section are listed together under its title.
 */
public interface SectionItem {
	String getSection();
}
