/*
 * Combines several Commons Text translators into one, trying them in the order given at each input
 * position. The first translator that consumes characters writes the output. If none does, the
 * base class's translate(CharSequence, Writer) copies that code point unchanged.
 */
package com.dx.mobile.captcha;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.text.translate.CharSequenceTranslator;

public class ChainedSequenceTranslator extends CharSequenceTranslator {

  private final List<CharSequenceTranslator> translators =
      new ArrayList<CharSequenceTranslator>();

  public ChainedSequenceTranslator(CharSequenceTranslator... translators) {
    // A null array and null elements are skipped, so an empty chain returns 0 everywhere.
    if (translators != null) {
      for (CharSequenceTranslator translator : translators) {
        if (translator != null) {
          this.translators.add(translator);
        }
      }
    }
  }

  /**
   * Returns the count consumed by the first translator reporting non-zero; translators after it
   * never see this position.
   */
  @Override
  public int translate(CharSequence input, int index, Writer out) throws IOException {
    for (CharSequenceTranslator translator : translators) {
      int consumed = translator.translate(input, index, out);
      if (consumed != 0) {
        return consumed;
      }
    }
    return 0;
  }

}
