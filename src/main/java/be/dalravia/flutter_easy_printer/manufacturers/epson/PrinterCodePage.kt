/*
 * Holds printer code page identifiers as integer constants in an interface companion object, so
 * callers read them as PrinterCodePage.CP850 and the like without an instance.
 */
package be.dalravia.flutter_easy_printer.manufacturers.epson

interface PrinterCodePage {
        companion object{
            /**
             * The first group has distinct values, but they do not follow the names' order (CP851
             * is 11, CP857 is 13, CP1252 is 16), so callers must select a page by constant name
             * and not by position.
             */
            const val CP437 = 0
            const val CP850 = 2
            const val CP860 = 3
            const val CP863 = 4
            const val CP865 = 5
            const val CP851 = 11
            const val CP852 = 18
            const val CP857 = 13
            const val CP737 = 14
            const val CP864 = 37
            const val CP862 = 36
            const val CP858 = 19
            const val CP855 = 34
            const val CP861 = 35
            const val CP869 = 38
            const val ISO88592 = 39
            const val ISO885915 = 40
            const val CP1250 = 45
            const val CP1251 = 46
            const val CP1252 = 16

            /**
             * Every constant from here on is 0, like CP437, so a value of 0 cannot say which of
             * these pages was chosen.
             */
            const val CP928 = 0
            const val CP932 = 0
            const val CP999 = 0
            const val CP774 = 0
            const val CP772 = 0
            const val CP1001 = 0
            const val CP2001 = 0
            const val CP3001 = 0
            const val CP3002 = 0
            const val CP3011 = 0
            const val CP3012 = 0
            const val CP3021 = 0
            const val CP3041 = 0
            const val CP3840 = 0
            const val CP3841 = 0
            const val CP3843 = 0
            const val CP3845 = 0
            const val CP3846 = 0
            const val CP3847 = 0
            const val CP3848 = 0
            const val CP874 = 0
            const val UTF8 = 0
            const val Blank = 0
        }
}
