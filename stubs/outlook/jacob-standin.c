/* Stand-in for JACOB's native library: empty, so that the project's outlook/LibraryLoader can really load it.
   The build compiles it to target/libjacob-standin.so; runs put target on java.library.path. */
