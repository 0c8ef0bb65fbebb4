package com.norralio.tools.clover;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Coverage instrumentor.
 *
 */
public class PreProcessor {
  private static final Logger LOG = Logger.getInstance(PreProcessor.class.getName());
  private final static String MARKER = "/* $$ Clover has instrumented this file $$ */";
  
  private final CoverageRegistry mRegistry;
  private final String mFactory;
  private final String mInitString;
  private final CloverConfig mConfig;

  /**
   * Construct an instrumentor.
   *
   * @param aFactory the name of the factory instance to use for
   * runtime coverage recording calls.
   * @param aInitString the initialisation string passed to the recognizer.
   * @param aRegistry the registry that records coverage definitions.
   * @param aConfig the configuration passed to the recognizer.
   */
  public PreProcessor(String aFactory, String aInitString, 
    CoverageRegistry aRegistry, CloverConfig aConfig) 
  {
    mFactory = aFactory;
    mInitString = aInitString;
    mRegistry = aRegistry;
    mConfig = aConfig;
  }
    
  /**
   * Process an individual file.
   *
   * @param aFileIndex the index of the file that is being processed.
   * @param aIn the input to the processor.
   * @param aOut the output where processed input should be written.
   */
  public void process(int aFileIndex, Reader aIn, Writer aOut) throws IOException, RecognitionException, TokenStreamException
  {
      UnicodeJavaLexer lexer =
        new UnicodeJavaLexer(aIn);
      CloverTokenStreamFilter tsf = new CloverTokenStreamFilter(lexer);
      // aFileIndex keys this file's entries in the registry, both here and in the line counts
      // below.
      JavaRecognizer recognizer = new JavaRecognizer(mFactory, mInitString, aFileIndex, tsf, mRegistry, mConfig);
        recognizer.compilationUnit();
      // Tokens are written only after the whole compilation unit has been parsed.
      tsf.dumpTokens(aOut);
      // The lexer's counts are complete only once parsing has consumed all input.
      mRegistry.setLineCount(aFileIndex, lexer.getLineCount());
      mRegistry.setNCLineCount(aFileIndex, lexer.getNCLineCount()); 
      // Both streams are closed only when processing finishes; if an exception is thrown above,
      // they remain open for the caller.
      aIn.close();
      aOut.close();
  }
}
