/*
 * Builds small DICOM files from dump text with the external dump2dcm tool and checks what
 * DicomParser and the DicomFile classes read from them. dcm writes the dump, converts it and
 * deletes the dump, while image and report return dump text for a CT image and for a PbR report
 * object. dir gives each test its own directory. The tests parse a file and then look up elements
 * in the dataset, in sequence items and in the private block, or read report values by their
 * database names, the interpretation ones after choosing an item with setCurrentItem.
 */
package mellevex.dicom;

import mellevex.TestSupport;
import mellevex.util.Helper;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Reading DICOM files made with DCMTK's dump2dcm through herelo's dump: DicomParser, DicomItem,
 * DicomSequence and the report fields of ReportDicomFile.
 */
public class DicomParserTest
{
    /** Writes the DICOM file dir/name from dump2dcm dump lines. */
    public static File dcm(File dir, String name, String dump) throws Exception
    {
        dir.mkdirs();
        File
            file = new File(dir, name),
            dumpFile = new File(dir, name + ".dump");

        Helper.writeTextFile(dumpFile.getPath(), dump);
        Process
            p = new ProcessBuilder("dump2dcm", dumpFile.getPath(), file.getPath()).inheritIO().start();

        // dump2dcm must be on the PATH. inheritIO shows its messages, and a non-zero exit fails
        // the test before the file is used.
        assertEquals("dump2dcm", 0, p.waitFor());
        dumpFile.delete();
        return file;
    }

    /**
     * The dump of a 2x2 CT image: a procedure code sequence, and the PB private block reserved
     * at (f215,0011) holding the study status and a custom field sequence.
     */
    public static String image(String study, String series, String sop)
    {
        // The custom field item carries its own creator at (f215,0010), so its fields sit at
        // (f215,10a1) and (f215,10a2), while the top-level block uses 11xx.
        return "(0002,0010) UI =LittleEndianExplicit\n"
            + "(0008,0008) CS [ORIGINAL\\PRIMARY]\n"
            + "(0008,0016) UI =CTImageStorage\n"
            + "(0008,0018) UI [" + sop + "]\n"
            + "(0008,0020) DA [20240105]\n"
            + "(0008,0030) TM [101500]\n"
            + "(0008,0060) CS [CT]\n"
            + "(0008,1032) SQ\n"
            + "(fffe,e000) na\n(0008,0100) SH [P1]\n(0008,0104) LO [Head scan]\n(fffe,e00d) na\n"
            + "(fffe,e0dd) na\n"
            + "(0010,0010) PN [Doe^John]\n"
            + "(0020,000d) UI [" + study + "]\n"
            + "(0020,000e) UI [" + series + "]\n"
            + "(0028,0004) CS [MONOCHROME2]\n"
            + "(0028,0010) US 2\n(0028,0011) US 2\n(0028,0100) US 16\n(0028,0101) US 12\n"
            + "(0028,1050) DS [40]\n(0028,1051) DS [400]\n"
            + "(7fe0,0010) OW 0001\\0002\\0003\\0004\n"
            + "(f215,0011) LO [PB group A]\n"
            + "(f215,1102) IS [20]\n"
            + "(f215,11a0) SQ\n"
            + "(fffe,e000) na\n(f215,0010) LO [PB group A]\n(f215,10a1) LO [WARD]\n(f215,10a2) LO [3B]\n"
            + "(fffe,e00d) na\n(fffe,e0dd) na\n";
    }

    /**
     * The dump of a PB report object (modality PbR) "&lt;sop&gt;.1" with its results item
     * "&lt;sop&gt;.2" and two interpretations, "&lt;sop&gt;.3" approved and "&lt;sop&gt;.4" recorded.
     */
    public static String report(String study, String sop)
    {
        // Here the creator is at (f215,0010), so the block's elements are written at 10xx
        // directly: 1002 is the status read as MAINST, 1031 the results sequence and 1032 the
        // interpretations. The verifying observer item gives the approver and the approval date
        // and time.
        return "(0002,0010) UI =LittleEndianExplicit\n"
            + "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.7]\n"
            + "(0008,0018) UI [" + sop + ".1]\n"
            + "(0008,0023) DA [20240106]\n(0008,0033) TM [091000]\n"
            + "(0008,0060) CS [PbR]\n"
            + "(0020,000d) UI [" + study + "]\n(0020,000e) UI [" + sop + "]\n"
            + "(0040,a073) SQ\n(fffe,e000) na\n(0040,a030) DT [20240107113000]\n"
            + "(0040,a075) PN [Approver^Anna]\n(fffe,e00d) na\n(fffe,e0dd) na\n"
            + "(f215,0010) LO [PB group A]\n"
            + "(f215,1002) IS [60]\n"
            + "(f215,1031) SQ\n(fffe,e000) na\n(0008,0018) UI [" + sop + ".2]\n(4008,0040) SH [RES-1]\n"
            + "(fffe,e00d) na\n(fffe,e0dd) na\n"
            + "(f215,1032) SQ\n"
            + "(fffe,e000) na\n(0008,0018) UI [" + sop + ".3]\n(4008,0210) CS [REPORT]\n"
            + "(4008,0212) CS [APPROVED]\n(fffe,e00d) na\n"
            + "(fffe,e000) na\n(0008,0018) UI [" + sop + ".4]\n(4008,0210) CS [AMENDMENT]\n"
            + "(4008,0212) CS [RECORDED]\n(fffe,e00d) na\n"
            + "(fffe,e0dd) na\n";
    }

    static File dir(String name)
    {
        // The nano time gives each call its own directory, so files from earlier runs don't clash.
        return new File(TestSupport.dir("TMP"), name + "." + System.nanoTime());
    }

    @Test
    public void parsesSequencesAndThePrivateBlock() throws Exception
    {
        DicomParser
            parser = new DicomParser(dcm(dir("parse"), "img", image("1.2.9", "1.2.9.1", "1.2.9.1.1")).getPath());

        assertTrue(parser.parse());

        DicomItem
            dataset = parser.getDataset();
        DicomSequence
            codes = (DicomSequence) dataset.getElement(0x0008, 0x1032);

        assertEquals(1, codes.getItems().size());
        assertEquals("Head scan", codes.getItems().get(0).getElementValue(0x0008, 0x0104));
        // getElementValue looks only at the top level, and the code value inside the sequence item
        // is found only by the recursive lookup.
        assertNull(dataset.getElementValue(0x0008, 0x0100));
        assertEquals("P1", dataset.getElementValueRecursively(0x0008, 0x0100));
        assertEquals("Doe^John", dataset.getElementValue(0x0010, 0x0010));
        // A multi-valued string comes back as one value with its backslash.
        assertEquals("ORIGINAL\\PRIMARY", dataset.getElementValue(0x0008, 0x0008));
        // (f215,10xx) is asked for; the creator at (f215,0011) puts the block at (f215,11xx).
        assertEquals("20", dataset.getElementValue(0xf215, 0x1002));
        assertEquals("3B", dataset.getCustomField("WARD"));
        // This CT image is turned into an ImageDicomFile.
        assertTrue(DicomFile.createDicomFile(parser) instanceof ImageDicomFile);
    }

    @Test
    public void readsTheReportFieldsOfEachInterpretation() throws Exception
    {
        DicomParser
            parser = new DicomParser(dcm(dir("report"), "PbR.1.2.9.9.1", report("1.2.9", "1.2.9.9")).getPath());

        assertTrue(parser.parse());

        ReportDicomFile
            report = (ReportDicomFile) DicomFile.createDicomFile(parser);

        assertEquals(2, report.getNumberOfInterpretations());
        // With both interpretations present the status reads 100; the next test gives 0 when they
        // are absent.
        assertEquals(100, report.getReportStatus());
        assertEquals("60", report.getValueForDbName("MAINST"));
        assertEquals("1.2.9.9.1", report.getValueForDbName("SOPIUID"));

        // Index 1 selects the second interpretation item, so SRSOPIUID, ITYPE and ISTATUS come
        // from "<sop>.4".
        report.setCurrentItem(ReportDicomFile.INTERPRETATION_ITEM, 1);
        assertEquals("1.2.9.9.4", report.getValueForDbName("SRSOPIUID"));
        assertEquals("AMENDMENT", report.getValueForDbName("ITYPE"));
        assertEquals("RECORDED", report.getValueForDbName("ISTATUS"));
        assertEquals("RES-1", report.getValueForDbName("RESID"));
        assertEquals("1.2.9.9.2", report.getValueForDbName("RESIUID"));
        // IRECDATE comes from the report date (0008,0023). The verification date-time
        // 20240107113000 is split into IAPPDATE 20240107 and IAPPTIME 113000.
        assertEquals("20240106", report.getValueForDbName("IRECDATE"));
        assertEquals("Approver^Anna", report.getValueForDbName("IAPPROVE"));
        assertEquals("20240107", report.getValueForDbName("IAPPDATE"));
        assertEquals("113000", report.getValueForDbName("IAPPTIME"));
        assertEquals("1.2.9", report.getValueForDbName("SRCSTUDY"));
    }

    @Test
    public void aReportWithoutInterpretationsHasNoStatus() throws Exception
    {
        String
            dump = report("1.2.9", "1.2.9.8");
        DicomParser
            parser = new DicomParser(dcm(dir("report"), "PbR.1.2.9.8.1", dump.substring(0, dump.indexOf("(f215,1032) SQ"))).getPath());

        assertTrue(parser.parse());

        ReportDicomFile
            report = (ReportDicomFile) DicomFile.createDicomFile(parser);

        assertEquals(0, report.getNumberOfInterpretations());
        assertEquals(0, report.getReportStatus());
        assertEquals("60", report.getValueForDbName("MAINST"));
    }
}
