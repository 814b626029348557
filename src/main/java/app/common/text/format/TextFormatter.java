package app.common.text.format;

/**
 * Builds display text from a starting string and appended values.
 */
public final class TextFormatter {
  private final StringBuilder text;

  private TextFormatter(String start) {
    text = new StringBuilder(start);
  }

  public static TextFormatter newBuilder(String start) {
    return new TextFormatter(start);
  }

  public TextFormatter append(int value) {
    text.append(value);
    return this;
  }

  @Override
  public String toString() {
    return text.toString();
  }
}
