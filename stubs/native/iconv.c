/* Stand-in for GNU libiconv (libiconv.so), the library zbar's Android binding loads before its
 * own: the libiconv entry points, handed to the C library's iconv. */
#include <iconv.h>
#include <stddef.h>

iconv_t libiconv_open(const char *tocode, const char *fromcode) {
    return iconv_open(tocode, fromcode);
}

size_t libiconv(iconv_t cd, char **inbuf, size_t *inbytesleft, char **outbuf, size_t *outbytesleft) {
    return iconv(cd, inbuf, inbytesleft, outbuf, outbytesleft);
}

int libiconv_close(iconv_t cd) {
    return iconv_close(cd);
}
