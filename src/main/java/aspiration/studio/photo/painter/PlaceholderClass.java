/*
 * Empty final class with no members.
 */
package aspiration.studio.photo.painter;

public final class PlaceholderClass {}
