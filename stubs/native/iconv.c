/*
 * Empty stand-in for ZBar's native iconv library, which QrCodeActivity loads: the replacement
 * ZBar in stubs/net/sourceforge/zbar decodes in Java and needs nothing native.
 */
void iconv_stand_in(void) {
}
