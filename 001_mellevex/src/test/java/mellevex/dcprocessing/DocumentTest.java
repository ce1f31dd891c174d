/*
 * Checks that a document object's PDF is extracted: a minimal PDF is written into a new study's
 * data folder, wrapped as a DICOM object with pdf2dcm, and Document then writes out a PDF whose
 * text must begin with the original content.
 */
package mellevex.dcprocessing;

import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The PDF of a document object (Encapsulated PDF, made with DCMTK's pdf2dcm), put in the cache.
 */
public class DocumentTest
{
    @Test
    public void extractsThePdfOfADocument() throws Exception
    {
        String
            study = "1.2.6.6." + System.currentTimeMillis(),
            data = RepositoryHandler.createDirectory(RepositoryHandler.DATA, study, false),
            pdf = "%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                + "2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";

        Helper.writeTextFile(data + "/doc.pdf", pdf);
        Process
            p = new ProcessBuilder("pdf2dcm", data + "/doc.pdf", data + "/1.2.6.6.1").inheritIO().start();

        // pdf2dcm must exit with 0, or there would be no DICOM object for Document to read.
        assertEquals(0, p.waitFor());

        Document
            document = new Document(study, "1.2.6.6.1", false);

        assertTrue(document.checkAndCreateDocument());
        assertTrue(Helper.readTextFile(document.getDocumentName()).startsWith(pdf));
    }
}
