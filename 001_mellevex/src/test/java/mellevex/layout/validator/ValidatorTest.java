/*
 * Validates order 1 against a layout written in setUp, where the 0ZAN input is mandatory as an
 * error and 0ZST as a warning, and checks the messages left in the request. It then compiles small
 * DefaultValidator subclasses at run time. With them it checks how getValidator chooses among the
 * user's setting, the system's setting, the type's default file and DefaultValidator itself. setUp
 * clears every validator setting and deletes the default file, so each test starts from
 * DefaultValidator; tearDown undoes the settings a test can leave behind.
 */
package mellevex.layout.validator;

import mellevex.TestSupport;
import mellevex.imsession.IMEnvBase;
import mellevex.layout.LayoutRoot;
import mellevex.layout.cache.LayoutCache;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.tables.PageSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import javax.tools.ToolProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Validating a record form: the mandatory fields of the layout, and which validator class is used.
 */
public class ValidatorTest
{
    /**
     * These are the error lines as the request holds them, with the message between two separator
     * lines.
     */
    static final String[] EMPTY_ERROR = {"------------------------------------------",
        "The field \"Order Accession No.\" must not be empty.", "------------------------------------------"};

    @Before
    public void setUp() throws Exception
    {
        TestSupport.clear("SchedulerOrder", "Access");
        TestSupport.sql("insert into SchedulerOrder (ORDERID, ORDERACCNO) values (1, 'ACC1')");
        Helper.writeTextFile(LayoutCache.getXmlDir("schOrder") + "/mand.xml", "<layout>"
            + "<macro mandatory=\"error\">GenericDBInputMacro content:0ZAN</macro>"
            + "<macro mandatory=\"warning\">GenericDBInputMacro content:0ZST</macro></layout>");
        // The layout is set for "@system", and "doc", who has no layout of its own here, is
        // validated against these mandatory flags.
        LayoutCache.setUserLayoutXmlName("schOrder", "@system", "mand.xml");
        for (String who : new String[]{"@system", "doc"})
        {
            Validator.clearUserValidatorName("schOrder", who);
        }
        // With the type's default validator file gone, DefaultValidator is the only choice left at
        // the end of the chain.
        new File(Validator.getDefaultValidatorFileName("schOrder", false)).delete();
    }

    @After
    public void tearDown()
    {
        LayoutCache.clearUserLayoutXmlName("schOrder", "@system");
        Validator.clearUserValidatorName("schOrder", "doc");
    }

    /**
     * Returns a data source on the order row that setUp inserts, ORDERID 1.
     */
    static DBLayoutDataSource order(PageSession p)
    {
        DBLayoutDataSource ds = DBLayoutFactory.getDefaultDBLDS(p.session, "schOrder");
        ds.setRowID(Arrays.asList("1"));
        return ds;
    }

    @Test
    public void emptyMandatoryFieldIsAnErrorOrAWarning() throws Exception
    {
        PageSession p = new PageSession("doc", "A");
        DBLayoutDataSource ds = order(p);
        ds.getEntry().getRootRecord().setValue("0ZST", "0");
        // 0ZAN still holds 'ACC1' and 0ZST is set, so no mandatory rule fires and validation
        // passes.
        assertTrue(Validator.doValidation(p.session, "schOrder", ds, null, "schOrder"));

        // An empty string counts as empty for an error-level field, so validation fails and the
        // error lines go into the request.
        ds.getEntry().getRootRecord().setValue("0ZAN", "");
        assertFalse(Validator.doValidation(p.session, "schOrder", ds, null, "schOrder"));
        assertArrayEquals(EMPTY_ERROR, p.session.imRequest.getVals(DefaultValidator.ERRORS));

        // A fresh session is used so the messages of the first failure do not turn up in this
        // request's lists.
        PageSession w = new PageSession("doc", "A");
        ds.getEntry().getRootRecord().setValue("0ZAN", "ACC1");
        ds.getEntry().getRootRecord().setValue("0ZST", null);
        // Only the warning-level field is empty. Validation still returns false, with the message
        // in WARNINGS and nothing in ERRORS.
        assertFalse(Validator.doValidation(w.session, "schOrder", ds, null, "schOrder"));
        assertEquals("The field \"Order Status\" should not be empty.", w.session.imRequest.getVals(DefaultValidator.WARNINGS)[1]);
        assertNull(w.session.imRequest.getVals(DefaultValidator.ERRORS));
        // the user may go on past warnings
        assertTrue(Validator.doValidation(new PageSession("doc", "A", "cIgnoreWarns", "true").session, "schOrder", ds, null, "schOrder"));
    }

    /** Compiles a validator (a DefaultValidator) into dir/mellevex/layout/validator/. */
    static void compile(String dir, String name) throws Exception
    {
        // The source goes to TMP, while -d puts the class file under dir in its package folders.
        // The classpath joins CLASSES_HOME with the test's own classpath, so DefaultValidator can
        // be resolved.
        File src = new File(TestSupport.dir("TMP"), name + ".java");
        Helper.writeTextFile(src.getPath(), "package mellevex.layout.validator;\npublic class " + name + " extends DefaultValidator {}\n");
        String cp = IMEnvBase.getEnv("CLASSES_HOME") + File.pathSeparator + System.getProperty("java.class.path");
        // JavaCompiler.run returns 0 only when compilation succeeds.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir, "-cp", cp, src.getPath()));
    }

    @Test
    public void validatorIsTheUsersElseTheSystemsElseTheTypesDefault() throws Exception
    {
        PageSession p = new PageSession("doc", "A");
        LayoutRoot root = LayoutCache.getSystemLayout(p.session, "schOrder");
        DBLayoutDataSource ds = order(p);
        // UserVal and SysVal go in the type's base validator directory, while the type default,
        // DefaultschOrderValidator, goes under VAR/Validators.
        String templates = Validator.getBaseValidatorDir("schOrder");
        compile(templates, "UserVal");
        compile(templates, "SysVal");
        compile(IMEnvBase.getEnv("VAR") + "/Validators", "DefaultschOrderValidator");

        Validator.setUserValidatorName("schOrder", "doc", "UserVal");
        Validator.setUserValidatorName("schOrder", "@system", "SysVal");
        assertEquals("UserVal", Validator.getValidator(p.session, ds, root).getClass().getSimpleName());
        // getValidator also stores the chosen validator on the layout root.
        assertEquals(root.getValidator().getClass().getSimpleName(), "UserVal");
        // a validator that is not there is passed over
        Validator.setUserValidatorName("schOrder", "doc", "NoSuchVal");
        // The user's setting names a class that was never compiled, so the system's setting is
        // used next.
        assertEquals("SysVal", Validator.getValidator(p.session, ds, root).getClass().getSimpleName());
        Validator.clearUserValidatorName("schOrder", "@system");
        // With no user or system setting left, the class compiled under VAR/Validators is used.
        assertEquals("DefaultschOrderValidator", Validator.getValidator(p.session, ds, root).getClass().getSimpleName());
        new File(Validator.getDefaultValidatorFileName("schOrder", false)).delete();
        // Once the default file is gone as well, DefaultValidator itself is returned.
        assertEquals(DefaultValidator.class, Validator.getValidator(p.session, ds, root).getClass());
        // the report's setting has no type prefix
        Validator.setUserValidatorName("report", "doc", "X");
        // The value is stored in doc's settings.cfg under the plain key "validator".
        assertEquals("X", IMProperties.readValueFromFile(TestSupport.dir("USERS_DATA") + "/doc/settings.cfg", "validator"));
        Validator.clearUserValidatorName("report", "doc");
    }
}
