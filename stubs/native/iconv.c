/* Stand-in for GNU libiconv (libiconv.so), the library zbar's Android binding loads before its
 * own. CaptureActivity only loads it; nothing calls into it, so it holds no entry points. */
