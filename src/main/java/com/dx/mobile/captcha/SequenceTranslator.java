package com.dx.mobile.captcha;

import java.io.IOException;
import java.io.Writer;

/**
 * Translates the text found at index, if any, and writes the result to out.
 */
public abstract class SequenceTranslator {

  /**
   * Returns how many chars were consumed at index; 0 means nothing was translated there.
   */
  abstract int translate(CharSequence input, int index, Writer out) throws IOException;

}
