package com.dx.mobile.captcha;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Escapes text for the body of a double-quoted JavaScript string literal, so that the page reads
 * back exactly the text that was given.
 */
public final class JsStringEscaper {

  private static final String FIXED_CHARS = "\"\\\b\t\n\f\r";
  private static final String FIXED_ESCAPES = "\"\\btnfr";

  /** Quote, backslash and the control chars that have a short form. */
  private static final SequenceTranslator FIXED = new SequenceTranslator() {
    @Override
    int translate(CharSequence input, int index, Writer out) throws IOException {
      int found = FIXED_CHARS.indexOf(input.charAt(index));
      if (found < 0) {
        return 0;
      }
      out.write('\\');
      out.write(FIXED_ESCAPES.charAt(found));
      return 1;
    }
  };

  /** Every other char outside printable ASCII, as \\uXXXX. */
  private static final SequenceTranslator UNICODE = new SequenceTranslator() {
    @Override
    int translate(CharSequence input, int index, Writer out) throws IOException {
      char c = input.charAt(index);
      if (c >= 0x20 && c <= 0x7e) {
        return 0;
      }
      out.write(String.format("\\u%04x", (int) c));
      return 1;
    }
  };

  private static final SequenceTranslator ESCAPE = new ChainedSequenceTranslator(FIXED, UNICODE);

  private JsStringEscaper() {
  }

  public static String escape(String input) {
    StringWriter out = new StringWriter(input.length() + 16);
    try {
      int index = 0;
      while (index < input.length()) {
        int consumed = ESCAPE.translate(input, index, out);
        if (consumed == 0) {
          out.write(input.charAt(index));
          consumed = 1;
        }
        index += consumed;
      }
    } catch (IOException e) {
      // A StringWriter does not throw.
      throw new RuntimeException(e);
    }
    return out.toString();
  }
}
