/*
 * Generates a client with the "genexus" language from the petstore spec once for the whole class,
 * then parses the XML files it writes and checks them with XPath. Every test reads the shared
 * output folder `out` through `xml(String)`, so `generateClient` must run before them and no test
 * writes into that folder. The GUID test generates twice more into new folders, once from a copy
 * of the spec with another host, and compares the object GUIDs of all three runs.
 */
package genexus.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import io.swagger.codegen.DefaultGenerator;
import io.swagger.codegen.config.CodegenConfigurator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Runs the generator as swagger-codegen joins it (lang "genexus") on the spec in
 * src/test/resources and reads the XML files it writes.
 */
public class GenexusGeneratorTest
{
    /**
     * Relative path, so the tests expect to run with the project root as the working directory.
     */
    private static final File SPEC = new File("src/test/resources/petstore.yaml");
    /**
     * RULES and SOURCE read the text of one Part kind each; the tests compare RULES to the
     * "parm(...)" rule of a procedure and search SOURCE for its code lines.
     */
    private static final String RULES = "//Part[@type='9b0a32a3-de6d-4be1-a4dd-1b85d3741534']/Source";
    private static final String SOURCE = "//Part[@type='528d1c06-a9c2-420d-bd35-21dca83f12ff']/Source";

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static File out;

    @BeforeClass
    public static void generateClient() throws Exception {
        out = generate(SPEC, temp.newFolder("client"));
    }

    /**
     * Returns the folder it was given, so a call can be passed straight to `xmlFiles` or
     * `objectGuids`; generation errors are thrown from here and fail the calling test.
     */
    private static File generate(File spec, File folder) {
        CodegenConfigurator configurator = new CodegenConfigurator();
        configurator.setLang("genexus");
        configurator.setInputSpec(spec.getAbsolutePath());
        configurator.setOutputDir(folder.getAbsolutePath());
        new DefaultGenerator().opts(configurator.toClientOptInput()).generate();
        return folder;
    }

    private static File[] xmlFiles(File folder) {
        // Lists only the top level of the folder; the sort gives a fixed order, since `listFiles`
        // promises none.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
        Arrays.sort(files);
        return files;
    }

    /**
     * The default factory is not namespace-aware, so the XPath paths in this class use plain
     * element names.
     */
    private static Document xml(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    private static Document xml(String name) throws Exception {
        return xml(new File(out, name));
    }

    /**
     * Returns the string value of the result: the text of the first matching node, "" when nothing
     * matches, and a number for `count(...)`, so a count of 1 comes back as "1".
     */
    private static String value(Document doc, String path) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(path, doc);
    }

    private static String type(Document doc, String element, String name) throws Exception {
        // For example, `type(pet, "Item", "id")` evaluates
        // "//Item[@Name='id']/Properties/Property[Name='ATTCUSTOMTYPE']/Value".
        return value(doc, "//" + element + "[@Name='" + name + "']/Properties/Property[Name='ATTCUSTOMTYPE']/Value");
    }

    @Test
    public void modelsBecomeSdtsWithTypedItemsAndNestedLevels() throws Exception {
        Document pet = xml("Pet.xml");
        String items = "//Object[@name='Pet']/Part/Level[@Name='Pet']/Item";
        assertEquals("bas:Numeric", type(pet, "Item", "id"));
        assertEquals("18", value(pet, items + "[@Name='id']/Properties/Property[Name='Length']/Value"));
        assertEquals("2", value(pet, items + "[@Name='weight']/Properties/Property[Name='Decimals']/Value"));
        // The JSON name keeps the hyphen, while the item name nick_name does not.
        assertEquals("nick-name", value(pet, items + "[@Name='nick_name']/Properties/Property[Name='idJsonName']/Value"));
        assertEquals("sdt:JsonObject", type(pet, "Item", "extra"));

        // the level PetToy sits in Pet under its property's name, as a collection
        String level = "//Level[@Name='Pet']/Level[@Name='toys']";
        assertEquals("True", value(pet, level + "/Properties/Property[Name='AttCollection']/Value"));
        assertEquals("bas:VarChar", value(pet, level + "/Item[@Name='name']/Properties/Property[Name='ATTCUSTOMTYPE']/Value"));
        // Counts items named toys directly under the Pet level; 0 means toys exists only as the
        // nested level checked above.
        assertEquals("0", value(pet, "count(" + items + "[@Name='toys'])"));
        // `xml` throws if a file is missing, so both files must still be written, even though they
        // hold no Object.
        assertEquals("0", value(xml("PetToy.xml"), "count(//Object)"));
        assertEquals("0", value(xml("Pets.xml"), "count(//Object)"));
    }

    @Test
    public void enumsBecomeDomains() throws Exception {
        Document domains = xml("Domains.xml");
        assertEquals("birdofprey:birdofprey:birdofprey;cat:cat:cat;dog:dog:dog;",
                value(domains, "//Object[@name='kind']/Properties/Property[Name='EnumValues']/Value"));
        assertEquals("sold:sold:sold;available:available:available;",
                value(domains, "//Object[@name='status']/Properties/Property[Name='EnumValues']/Value"));
        assertEquals("Domain:kind", value(xml("Pet.xml"), "//Item[@Name='kind']/Properties/Property[Name='idBasedOn']/Value"));
        assertEquals("Domain:status", value(xml("ListPets.xml"), "//Variable[@Name='status']/Properties/Property[Name='idBasedOn']/Value"));
        // The third entry is named value_ and has two empty parts after it.
        assertEquals("big:big:big;small:small:small;value_::;",
                value(domains, "//Object[@name='size']/Properties/Property[Name='EnumValues']/Value"));

        // an enum named like an SDT but for case is renamed, as a property and as a parameter
        assertEquals("0", value(domains, "count(//Object[@name='petToy'])"));
        // The d_ prefix is the renamed form; the same name is expected in an SDT item and in a
        // procedure variable.
        assertEquals("Domain:d_petToy", value(xml("ZooVisit.xml"), "//Item[@Name='d_petToy']/Properties/Property[Name='idBasedOn']/Value"));
        assertEquals("Domain:d_petToy", value(xml("DeletePetsPetId.xml"), "//Variable[@Name='d_petToy']/Properties/Property[Name='idBasedOn']/Value"));
    }

    @Test
    public void operationsBecomeProcedures() throws Exception {
        assertEquals("1", value(xml("GetPetsPetId.xml"), "count(//Object[@name='GetPetsPetId'])"));
        assertEquals("1", value(xml("DeletePetsPetId.xml"), "count(//Object[@name='DeletePetsPetId'])"));
        assertEquals("1", value(xml("ExecuteApi.xml"), "count(//Object[@name='ExecuteApi'])"));

        Document list = xml("ListPets.xml");
        // The in parameters come first, followed by the out variables, ending with HttpMessage and
        // IsSuccess.
        assertEquals("parm(in:&status, in:&since, in:&tags, out:&Pet, out:&Error, out:&HttpMessage, out:&IsSuccess);",
                value(list, RULES));
        assertEquals("True", value(list, "//Variable[@Name='Pet']/Properties/Property[Name='AttCollection']/Value"));
        assertEquals("sdt:Error", type(list, "Variable", "Error"));
        String source = value(list, SOURCE);
        assertTrue(source, source.contains("CallApi('Get', &localVarPath,"));
        assertTrue(source, source.contains("&Error.FromJson(&localVarResponse)"));

        Document delete = xml("DeletePetsPetId.xml");
        // A parameter that clashes with the generated variable localVarPath is expected to become
        // localVarPathIN.
        assertEquals("bas:VarChar", type(delete, "Variable", "localVarPathIN"));
    }

    @Test
    public void groupedParametersUseTheDeclaredVariables() throws Exception {
        String source = value(xml("DeletePetsPetId.xml"), SOURCE);
        assertTrue(source, source.contains("&localVarHeaderParams.Set('localVarPath', &localVarPathIN)"));
        assertTrue(source, source.contains("&localVarQueryParams.Set('petToy', &d_petToy)"));

        String apiGuid = value(xml("Folders.xml"), "//Object[@name='Api']/@guid");
        // Captures the first &name after a Set key, so "&localVarQueryParams.Set('petToy',
        // &d_petToy)" gives d_petToy; `[^&]*` skips any text in front of the variable.
        Pattern parameterUse = Pattern.compile("Params\\.Set\\('[^']*', [^&]*&(\\w+)");
        for (File file : xmlFiles(out)) {
            Document doc = xml(file);
            // Checks only objects filed under the Api folder; `value` reads the parentGuid of the
            // first Object in the file.
            if (!apiGuid.equals(value(doc, "//Object/@parentGuid")))
                continue;
            String rules = value(doc, RULES);
            Matcher use = parameterUse.matcher(value(doc, SOURCE));
            while (use.find()) {
                // The trailing comma stops a shorter name such as &status from matching inside
                // &statusX.
                assertTrue(file.getName() + ": " + use.group(1), rules.contains("in:&" + use.group(1) + ","));
                // Each variable a Set call uses must be declared once and only once.
                assertEquals(file.getName() + ": " + use.group(1), "1",
                        value(doc, "count(//Variable[@Name='" + use.group(1) + "'])"));
            }
        }
    }

    @Test
    public void dottedModelsLiveInTheirModules() throws Exception {
        Document modules = xml("Modules.xml");
        String zoo = value(modules, "//Object[@name='zoo']/@guid");
        String people = value(modules, "//Object[@name='people']/@guid");
        // An empty parentGuid makes zoo a top-level module, and people is nested in zoo.
        assertEquals("", value(modules, "//Object[@name='zoo']/@parentGuid"));
        assertEquals(zoo, value(modules, "//Object[@name='people']/@parentGuid"));

        Document owner = xml("Zoo.people.Owner.xml");
        assertEquals(people, value(owner, "//Object[@name='Owner']/@moduleGuid"));
        assertEquals(people, value(owner, "//Object[@name='Owner']/@parentGuid"));

        Document update = xml("UpdateOwner.xml");
        assertEquals("parm(in:&ownerIN, out:&Owner, out:&HttpMessage, out:&IsSuccess);", value(update, RULES));
        assertEquals("sdt:zoo.people.Owner", type(update, "Variable", "Owner"));
        assertEquals("sdt:zoo.people.Owner", type(update, "Variable", "ownerIN"));
        assertEquals("sdt:zoo.people.Owner", type(xml("Pet.xml"), "Item", "owner"));
        // a name that only starts like the module zoo is in no module
        assertEquals("sdt:zooVisit", type(xml("NextVisit.xml"), "Variable", "zooVisit"));
    }

    @Test
    public void supportObjectsAreWritten() throws Exception {
        // Parsing each file fails the test on any file that is not well-formed XML.
        assertEquals(22, xmlFiles(out).length);
        for (File file : xmlFiles(out))
            xml(file);

        Document folders = xml("Folders.xml");
        String client = value(folders, "//Object[@name='Client']/@guid");
        assertEquals(client, value(folders, "//Object[@name='Api']/@parentGuid"));
        assertEquals(client, value(folders, "//Object[@name='Model']/@parentGuid"));
        assertTrue(value(xml("ApiBaseUrl.xml"), SOURCE).contains("'https://petstore.example.com/v1'"));
        // Each of these support objects must be placed in the Client folder.
        for (String name : new String[] {"CallApi", "ApiResponse", "ToJsonFormat", "JsonObject"})
            assertEquals(name, client, value(xml(name + ".xml"), "//Object[@name='" + name + "']/@parentGuid"));
    }

    @Test
    public void guidsDependOnlyOnSpecAndHost() throws Exception {
        // Copies the spec with only its host changed, so any GUID difference comes from the host.
        File otherHost = temp.newFile("other-host.yaml");
        String spec = new String(Files.readAllBytes(SPEC.toPath()), StandardCharsets.UTF_8);
        Files.write(otherHost.toPath(), spec.replace("petstore.example.com", "other.example.com").getBytes(StandardCharsets.UTF_8));

        Map<String, String> first = objectGuids(out);
        // Running the same spec again must reproduce every GUID.
        assertEquals(first, objectGuids(generate(SPEC, temp.newFolder("again"))));
        Map<String, String> moved = objectGuids(generate(otherHost, temp.newFolder("moved")));
        assertEquals(first.keySet(), moved.keySet());
        // the objects whose GUIDs the templates write are the same for every API
        List<String> fixed = Arrays.asList("ApiResponse.xml:ApiResponse", "CallApi.xml:CallApi", "ToJsonFormat.xml:ToJsonFormat");
        // Apart from the three fixed objects, every GUID must change with the host.
        for (String name : first.keySet())
            if (!fixed.contains(name))
                assertNotEquals(name, first.get(name), moved.get(name));
    }

    // every object's GUID by file and name, but for the modules, whose GUIDs are random
    private static Map<String, String> objectGuids(File folder) throws Exception {
        // Keys have the form "file:name", and the TreeMap lets the maps be compared with `equals`
        // regardless of file order.
        Map<String, String> guids = new TreeMap<>();
        for (File file : xmlFiles(folder)) {
            Document doc = xml(file);
            int objects = Integer.parseInt(value(doc, "count(//Object[@type!='c88fffcd-b6f8-0000-8fec-00b5497e2117'])"));
            for (int i = 1; i <= objects; i++) {
                // The parentheses make [i] index the whole node-set, in document order starting at
                // 1, rather than each Object's position under its parent.
                String object = "(//Object[@type!='c88fffcd-b6f8-0000-8fec-00b5497e2117'])[" + i + "]";
                guids.put(file.getName() + ":" + value(doc, object + "/@name"), value(doc, object + "/@guid"));
            }
        }
        return guids;
    }
}
