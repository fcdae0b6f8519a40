/*
 * Routes a barcode encode request to a format-specific writer and returns that writer's matrix
 * unchanged. Each call creates a fresh writer, and the class holds no fields, so nothing is kept
 * between calls.
 */
package barcode;

import java.util.Map;

import aztec.AztecWriter;
import datamatrix.DataMatrixWriter;
import linear.CodabarWriter;
import linear.Code128Writer;
import linear.Code39Writer;
import linear.Code93Writer;
import linear.Ean13Writer;
import linear.Ean8Writer;
import linear.ItfWriter;
import linear.UpcAWriter;
import linear.UpcEWriter;
import matrix.BarcodeMatrix;
import pdf417.Pdf417Writer;
import qrcode.QrCodeWriter;

/** Delegates encoding to the writer matching the requested barcode format. */
public final class MultiFormatWriter implements Writer {
    public MultiFormatWriter() {
    }

    @Override
    public BarcodeMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) throws WriterException {
        Writer writer;
        // A null format throws NullPointerException at this switch; a format without a case here
        // throws IllegalArgumentException naming it.
        switch(format) {
            case EAN_8:
                writer = new Ean8Writer();
                break;
            case UPC_E:
                writer = new UpcEWriter();
                break;
            case EAN_13:
                writer = new Ean13Writer();
                break;
            case UPC_A:
                writer = new UpcAWriter();
                break;
            case QR_CODE:
                writer = new QrCodeWriter();
                break;
            case CODE_39:
                writer = new Code39Writer();
                break;
            case CODE_93:
                writer = new Code93Writer();
                break;
            case CODE_128:
                writer = new Code128Writer();
                break;
            case ITF:
                writer = new ItfWriter();
                break;
            case PDF_417:
                writer = new Pdf417Writer();
                break;
            case CODABAR:
                writer = new CodabarWriter();
                break;
            case DATA_MATRIX:
                writer = new DataMatrixWriter();
                break;
            case AZTEC:
                writer = new AztecWriter();
                break;
            default:
                throw new IllegalArgumentException("No encoder available for format " + format);
        }

        // Contents, format, size and hints are passed through untouched, so input checks and any
        // WriterException come from the chosen writer.
        return writer.encode(contents, format, width, height, hints);
    }

}
