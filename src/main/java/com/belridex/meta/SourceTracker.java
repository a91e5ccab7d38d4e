package com.belridex.meta;

import java.io.File;

/**
 * Implemented by metadata objects that can report the file
 * from which they were created.
 */
public interface SourceTracker {

 /**
  * Returns the file this object was built from.
  */
 File getSourceFile ();

}
