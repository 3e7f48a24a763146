// LDFLAGS:
/* Stand-in for the FNGL library that BKVRenderGL loads before BKRenderer. No Java class declares
   natives in it, so it is empty. */
