package com.dx.mobile.captcha;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Tries each non-null translator in order. The first non-zero consumed count wins; 0 means none
 * matched at index.
 */
public class ChainedSequenceTranslator extends SequenceTranslator {

  private final List<SequenceTranslator> translators =
      new ArrayList<SequenceTranslator>();

  public ChainedSequenceTranslator(SequenceTranslator... variant) {
    if (variant != null) {
      for (SequenceTranslator translator : variant) {
        if (translator != null) {
          translators.add(translator);
        }
      }
    }
  }

  @Override
  int translate(CharSequence input, int index, Writer out) throws IOException {
    for (SequenceTranslator translator : translators) {
      int consumed = translator.translate(input, index, out);
      if (consumed != 0) {
        return consumed;
      }
    }
    return 0;
  }

}
