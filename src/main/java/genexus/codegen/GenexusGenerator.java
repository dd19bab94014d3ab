package genexus.codegen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.codegen.CodegenConfig;
import io.swagger.codegen.CodegenModel;
import io.swagger.codegen.CodegenOperation;
import io.swagger.codegen.CodegenParameter;
import io.swagger.codegen.CodegenProperty;
import io.swagger.codegen.CodegenResponse;
import io.swagger.codegen.CodegenSecurity;
import io.swagger.codegen.CodegenType;
import io.swagger.codegen.DefaultCodegen;
import io.swagger.codegen.SupportingFile;
import io.swagger.models.Operation;
import io.swagger.models.Swagger;
import io.swagger.models.properties.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class GenexusGenerator extends DefaultCodegen implements CodegenConfig
{
    // List of Moduls for sdt objsd
    private List<Module> modules;
    private List<String> moduleNames;

    // List of base types get in GUI
    private List<String> baseTypes;

    // List of ext types
    private List<String> extTypes;

    // domains generated from enums
    private List<Domain> domains;

    // list of sdt names for ensure no duplicate
    private HashSet<String> sdtNames;

    // list of sdtNames where should be converted in arrays
    private HashMap<String, String> arraySdtNames;

    // extra fields are generated for json support in class api (get/set)
    private JsonObject jsonObject;

    private List<String> varNames;
    private String collisionSufix = "IN"; // used when var name has name collision

    private String gxBaseURL = "";

    /**
     * Configures the type of generator.
     * 
     * @return the CodegenType for this generator
     * @see io.swagger.codegen.CodegenType
     */
    public CodegenType getTag() {
        return CodegenType.CLIENT;
    }

    /**
     * Configures a friendly name for the generator. This will be used by the
     * generator to select the library with the -l flag.
     * 
     * @return the friendly name for the generator
     */
    public String getName() {
        return "genexus";
    }

    /**
     * Returns human-friendly help for the generator. Provide the consumer with
     * help tips, parameters here
     *
     * @return A string value for the help message
     */
    public String getHelp() {
        return "Generates a Genexus client library.";
    }

    @Override
    public void preprocessSwagger(Swagger swagger) {
        super.preprocessSwagger(swagger);
        String host = getHost(swagger);
        gxBaseURL = host + "/";
        // These four GUIDs depend on gxBaseURL, so they are computed only after it is assigned
        // above.
        additionalProperties.put("apiGuid", getNewGuid(GuidHelper.Folder, "Api"));
        additionalProperties.put("modelGuid", getNewGuid(GuidHelper.Folder, "Model"));
        additionalProperties.put("clientGuid", getNewGuid(GuidHelper.Folder, "Client"));
        additionalProperties.put("baseUrlGuid", getNewGuid(GuidHelper.Folder, "ApiBaseUrl"));
    }

    private String getScheme(Swagger swagger) {
        String scheme;
        // Only the first declared scheme is used; with no schemes the URL defaults to https.
        if (swagger.getSchemes() != null && swagger.getSchemes().size() > 0)
            scheme = escapeText(swagger.getSchemes().get(0).toValue());
        else
            scheme = "https";
        return escapeText(scheme);
    }

    private String getHost(Swagger swagger) {
        StringBuilder builder = new StringBuilder();
        builder.append(getScheme(swagger));
        builder.append("://");
        if (!StringUtils.isEmpty(swagger.getHost()))
            builder.append(swagger.getHost());
        else
            builder.append("localhost");

        // A base path of exactly "/" is skipped so the base URL does not end in "//" once the
        // trailing slash is added.
        if (!StringUtils.isEmpty(swagger.getBasePath()) && !swagger.getBasePath().equals("/"))
            builder.append(swagger.getBasePath());
        return builder.toString();
    }

    public GenexusGenerator() {
        super();
        this.modules = new ArrayList<>();
        this.moduleNames = new ArrayList<>();
        this.domains = new ArrayList<>();
        this.sdtNames = new HashSet<>();
        this.arraySdtNames = new HashMap<>();
        this.jsonObject = null;

        supportsInheritance = true;

        outputFolder = "generated-code/Genexus";
        templateDir = "genexus";
        embeddedTemplateDir = templateDir;

        // change the default value of model
        modelTemplateFiles.put("model.mustache", ".xml");

        // change the default value of api
        apiTemplateFiles.put("api.mustache", ".xml");

        // reserved words
        reservedWords = new HashSet<String>();
        reservedWords.add("folders");
        reservedWords.add("apiresponse");
        reservedWords.add("callapi");
        reservedWords.add("modules");
        reservedWords.add("apibaseurl");
        reservedWords.add("tojsonformat");
        reservedWords.add("domains");
        reservedWords.add("jsonobject");
        reservedWords.add("execute");
        reservedWords.add("release");
        reservedWords.add("cleanup");
        reservedWords.add("initialize");

        supportingFiles.add(new SupportingFile("folders.mustache", "", "Folders.xml"));
        supportingFiles.add(new SupportingFile("callApi.mustache", "", "CallApi.xml"));
        supportingFiles.add(new SupportingFile("apiResponse.mustache", "", "ApiResponse.xml"));
        supportingFiles.add(new SupportingFile("modules.mustache", "", "Modules.xml"));
        supportingFiles.add(new SupportingFile("baseURL.mustache", "", "ApiBaseUrl.xml"));
        supportingFiles.add(new SupportingFile("toJsonFormat.mustache", "", "ToJsonFormat.xml"));
        supportingFiles.add(new SupportingFile("domains.mustache", "", "Domains.xml"));
        supportingFiles.add(new SupportingFile("jsonObject.mustache", "", "JsonObject.xml"));

        typeMapping.put("integer", "Numeric");
        typeMapping.put("uuid", "GUID");
        typeMapping.put("long", "Numeric");
        typeMapping.put("double", "Numeric");
        typeMapping.put("number", "Numeric");
        typeMapping.put("float", "Numeric");
        typeMapping.put("BigDecimal", "Numeric");
        typeMapping.put("string", "VarChar");
        typeMapping.put("boolean", "Boolean");
        typeMapping.put("date", "Date");
        typeMapping.put("DateTime", "DateTime");
        typeMapping.put("level", "Level");
        typeMapping.put("file", "File");
        typeMapping.put("binary", "VarChar");
        typeMapping.put("ByteArray", "VarChar");
        typeMapping.put("object", "JsonObject");
        typeMapping.put("map", "Properties");

        // base types get in GUI
        this.baseTypes = new ArrayList<String>(Arrays.asList("Numeric", "VarChar", "Boolean", "GUID", "DateTime", "Date"));

        // ext types
        this.extTypes = new ArrayList<String>(Arrays.asList("File", "Properties"));

        importMapping = new HashMap<String, String>();

        varNames = new ArrayList<String>(Arrays.asList("HttpMessage", "IsSuccess", "localFileFormParams",
                "localVarFormParams", "localVarStatusCode", "localVarResponse", "localVarQueryParams",
                "localVarPathParams", "localVarPath"));
    }

    @Override
    public String getTypeDeclaration(Property p) {
        return getSwaggerType(p);
    }

    private String getDataType(String swType)
    {
        return getDataType(swType, null);
    }

    private String getDataType(String swType, String format)
    {
        String type = swType;
        if (format != null && format != "" && typeMapping.containsKey(format))
            type = typeMapping.get(format);
        else if (typeMapping.containsKey(swType))
            type = typeMapping.get(swType);
        if (type != null) {
            if (type.equals("JsonObject"))
            {
                // Each mapping of the "object" type replaces the published JsonObject with a new
                // instance, so the last one created is what the templates see.
                jsonObject = new JsonObject();
                additionalProperties.put("jsonObject", jsonObject);
            }
            type = normalizeModelName(type);
        }
        return type;
    }

    @Override
    public String toVarName(String name) {
        // should be the same as variable name
        if (reservedWords.contains(name))
            name = escapeReservedWord(name);
        return name.replaceAll("-", "_").replaceAll(" ", "_");
    }

    @Override
    public String toParamName(String name) {
        // should be the same as variable name
        if (reservedWords.contains(name))
            return escapeReservedWord(name);
        // A reserved word returns right away with only "_" appended, so it skips the dash and dot
        // replacement below.
        return name.replaceAll("-", "_").replaceAll("\\.", "_");
    }

    @Override
    public String escapeReservedWord(String name) {
        // TODO avoid collision with bas types
        return name + "_";
    }

    @Override
    public void addOperationToGroup(String tag, String resourcePath, Operation operation, CodegenOperation co, Map<String, List<CodegenOperation>> operations)
    {
        // Upper-cases the first letter and strips dots; throws on an empty operationId because
        // substring(0, 1) needs at least one character.
        co.operationId = co.operationId.substring(0, 1).toUpperCase() + co.operationId.substring(1);
        co.operationId = co.operationId.replace(".", "");
        // When the capitalized id is already a key in the map, a name built from the HTTP verb and
        // path replaces it, so two operations with the same id do not overwrite each other.
        if (operations.get(co.operationId) != null)
            co.operationId = createNewTag(co);
        else
            co.operationId = sanitizeName(co.operationId);

        // can't be the same as model name or reservedWords, so we add "Api"
        // name is not case sensitive
        String operationName = co.operationId.toLowerCase();
        if (sdtNames.contains(operationName) || reservedWords.contains(operationName))
            co.operationId = co.operationId + "Api";

        // Each operation gets its own single-item group keyed by its final id, so the tag passed
        // in is not used for grouping.
        List<CodegenOperation> opList = new ArrayList<CodegenOperation>();
        opList.add(co);
        operations.put(co.operationId, opList);
    }

    private String createNewTag(CodegenOperation co)
    {
        // build a name using the path and the method verb
        String tempPath = co.path.replaceAll("\\{", "").replaceAll("\\}", "");
        // Example: method "GET" and path "/pets/{id}" give "Get//pets/id", which splits into
        // "Get", "", "pets", "id".
        String operationId = co.httpMethod.substring(0, 1) + co.httpMethod.substring(1).toLowerCase() + "/" + tempPath;
        String[] a = operationId.split("/");

        // capitalize each subpath
        StringBuilder sb = new StringBuilder();
        // A bare root path yields only the verb otherwise, so "root" is prepended to keep the name
        // distinct.
        if ("/".equals(tempPath))
            sb.append("root");

        for (String path : a) {
            if (path.length() > 0) {
                path = initialCaps(path);

                // remove _ from path and upper case next letter
                while (path.contains("_")) {
                    int i = path.indexOf("_");
                    // Removes each underscore and upper-cases the next character, e.g. "pet_store"
                    // becomes "PetStore"; an underscore in last position makes substring(i + 1, i
                    // + 2) throw.
                    path = path.substring(0, i) + path.substring(i + 1, i + 2).toUpperCase() + path.substring(i + 2);
                }
            }

            sb.append(path);
        }

        return sanitizeName(sb.toString());
    }

    @Override
    public String sanitizeName(String name) {
        return super.sanitizeName(name.replaceAll("\\{", "_").replaceAll("\\}", ""));
    }

    @Override
    protected String getOrGenerateOperationId(Operation operation, String path, String httpMethod) {
        String nickname = operation.getOperationId();

        if(StringUtils.isBlank(nickname)) {
            String temp = httpMethod.substring(0, 1).toUpperCase() + httpMethod.substring(1).toLowerCase();
            String [] parts = null;
            // parts stays null when the path has no "{", "/" or "-", and the loop below then
            // throws a NullPointerException.
            if (path.contains("{") || path.contains("/") || path.contains("-"))
                parts = path.split("[\\{\\}/-]");

            for (String s: parts) {
                if (s.isEmpty()) {
                    continue;
                }
                // Empty segments from leading or doubled separators are skipped above, so each
                // kept segment has at least one character here.
                temp += s.substring(0, 1).toUpperCase() + s.substring(1);
            }
            nickname = temp;
            LOGGER.warn("Empty operationId found for path: " + httpMethod + " " + path + ". Renamed to auto-generated operationId: " + nickname);
        } else {
            nickname = initialCaps(nickname);
        }

        return nickname;
    }

    private boolean includesHttpMethod(String name) {
        name = name.toLowerCase();
        // Checks only the suffix, so any name ending in "get", "put", "post" or "delete" matches
        // regardless of case.
        return name.endsWith("post") || name.endsWith("put") || name.endsWith("get") || name.endsWith("delete");
    }

    public Map<String, Object> postProcessOperations(Map<String, Object> objs)
    {
        Map<String, Object> operations = (Map<String, Object>) objs.get("operations");

        // The GUID is computed from operations.toString() before the null check below, so a null
        // "operations" value here gives a GUID based on the text "null".
        objs.put("guid", getNewGuid(GuidHelper.Procedure, operations.toString()));
        if (operations != null)
        {
            List<CodegenOperation> ops = (List<CodegenOperation>) operations.get("operation");

            // defines all possibels responses type of objecs
            for (CodegenOperation op : ops)
            {
                // A JSON-only first consumes entry is treated as the default and hidden from
                // templates; only the first media type is examined.
                if (op.hasConsumes && op.consumes.get(0).get("mediaType").equals("application/json")) {
                    op.hasConsumes = false;
                }

                // map the return type to a Genexus type
                defineReturnInOperation(op);

                for(CodegenResponse r: op.responses) {
                    // Double quotes in response messages become single quotes so they can be
                    // placed inside quoted output.
                    r.message = r.message.replaceAll("\\\"", "'");
                }

                // Special cases of operations that get a unique response
                defineResponseTypeUnique(op, op.returnType);

                for (CodegenParameter prm : op.allParams)
                {
                    fixEmptyCodeParameterName(prm);
                    // Parameter names that clash with the generated procedure's own locals get the
                    // "IN" suffix.
                    if (varNames.contains(prm.paramName))
                        prm.paramName = prm.paramName + collisionSufix;
                    // is one of the "parameters" the same as the return type?
                    if (op.returnType != null && prm.paramName.toLowerCase().equals(op.returnType.toLowerCase()))
                        prm.paramName = prm.paramName + collisionSufix;

                    // Check the type of the parameter, if is primitive or complex
                    String typeParam = getDataType(prm.dataType, prm.dataFormat);
                    // The extra XML properties are built from the mapped type together with the
                    // raw Swagger type, before dataType is overwritten.
                    prm.example = extraProperties(typeParam, prm.dataType);
                    prm.dataType = typeParam;
                    prm.baseName = null;
                    prm.hasValidation = false;

                    // Order matters: domains are set up first so that
                    // defineParameterTypeInOperation sees baseType "Domain" and leaves the
                    // parameter alone; collections are resolved next so the element type is what
                    // gets classified.
                    defineDomainsInOperation(prm);
                    defineCollectionsInOperation(prm);
                    defineParameterTypeInOperation(prm);
                }

                // The grouped parameter lists hold their own CodegenParameter objects: each is mapped
                // and renamed like its allParams entry, and keeps its wire name in baseName.
                setDataType(op.pathParams, op);
                setDataType(op.queryParams, op);
                setDataType(op.bodyParams, op);
                setDataType(op.headerParams, op);
                setDataType(op.formParams, op);
                normalizeNames(op.authMethods);

                for (CodegenParameter p : op.bodyParams)
                    if (this.isBasType(p.dataType))
                        p.isPrimitiveType = true;

                // Turns the verb into title case, e.g. "POST" becomes "Post".
                op.httpMethod = op.httpMethod.substring(0, 1) + op.httpMethod.substring(1).toLowerCase();
                // isResponseBinary is used here only as a flag meaning the operation declares
                // exactly one response.
                op.isResponseBinary = op.responses.size() == 1;
            }
        }
        return objs;
    }

    private void setDataType(List<CodegenParameter> prms, CodegenOperation op)
    {
        for (CodegenParameter p : prms)
        {
            // the same renames, in the same order, as the allParams entries get
            if (varNames.contains(p.paramName))
                p.paramName = p.paramName + collisionSufix;
            if (op.returnType != null && p.paramName.toLowerCase().equals(op.returnType.toLowerCase()))
                p.paramName = p.paramName + collisionSufix;
            if (p.isEnum && p._enum != null && sdtNames.contains(p.paramName.toLowerCase()))
                p.paramName = "d_" + p.paramName;

            // Check the type of the parameter, if is primitive or complex
            p.dataType = getDataType(p.dataType, p.dataFormat);
            // For a "List" type, the element type taken from baseType is used instead.
            if (p.dataType.equals("List"))
                p.dataType = getDataType(p.baseType);
        }
    }

    // Special cases of operations that return a unique type of response
    private void defineResponseTypeUnique(CodegenOperation op, String opReturnType)
    {
        HashSet<String> returns = new HashSet<>();
        // Seeding the set with the operation's return type means a response of that same type is
        // never marked simpleType.
        returns.add(opReturnType);
        for (CodegenResponse r : op.responses)
        {
            String rType = getDataType(r.dataType);
            if (rType != null && rType.equals("List"))
                rType = getDataType(r.baseType);
            r.dataType = rType;

            defineParameterTypeInResponse(r);

            // If the return type is unique only then it can be a "simple return type".
            if (r.primitiveType || returns.contains(r.dataType))
                r.simpleType = false;
            else
            {
                returns.add(r.dataType);
                r.simpleType = true;
            }
        }
    }

    private void defineDomainsInOperation(CodegenParameter prm)
    {
        if (prm.isEnum && prm._enum != null)
        {
            // the variable name can't be the same as a sdt in java-client
            if (sdtNames.contains(prm.paramName.toLowerCase()))
                prm.paramName = "d_" + prm.paramName;
            Domain domain = new Domain(prm.paramName, prm.dataType, prm._enum);
            // Domains compare equal by name alone, so a second enum with the same name but
            // different values is not added and the first one wins.
            if (!domains.contains(domain))
                domains.add(domain);
            prm.baseType = "Domain";
            prm.datatypeWithEnum = prm.dataType;
            // The parameter's type becomes the domain's own name; datatypeWithEnum keeps the
            // underlying base type.
            prm.dataType = prm.paramName;
            prm.isEnum = false;
            prm.isPrimitiveType = false;
            prm.uniqueItems = true;
            prm.hasValidation = true;
        }
    }

    private void defineCollectionsInOperation(CodegenParameter prm)
    {
        if (prm.dataType.equals("List"))
        {
            // isEnum is reused here as a "this is a collection" flag for the templates, not to
            // mean an enum.
            prm.isEnum = true;
            prm.dataType = getDataType(prm.baseType);
        }
    }

    private void fixEmptyCodeParameterName(CodegenParameter prm) {
        // an empty name takes its description without spaces, or a random GUID without one
        if (StringUtils.isEmpty(prm.paramName)){
            if (StringUtils.isNotEmpty(prm.description))
            {
                prm.paramName = prm.description.replace(" ", "");
            } else {
                prm.paramName = getNewGuid();
            }
        }
    }

    private void defineReturnInOperation(CodegenOperation op)
    {
        if (op.returnType != null)
        {
            String valueReturn = getDataType(op.returnType);

            op.notes = extraProperties(valueReturn, op.returnType);
            op.returnType = valueReturn;
            // nickname is cleared here and then, for SDT returns, reused below to carry the module
            // name.
            op.nickname = null;

            if (op.returnType.equals("List"))
            {
                op.returnType = getDataType(op.returnBaseType);
                op.isListContainer = true;
            }
            if (isBasType(op.returnType)) // bas = primitive types
            {
                op.returnBaseType = "bas";
                op.returnTypeIsPrimitive = true;
            }
            else if(isExtType(op.returnType))
            {
                op.returnBaseType = "ext";
                op.returnTypeIsPrimitive = true;
            }
            else
            {
                op.returnBaseType = "sdt";
                op.returnTypeIsPrimitive = false;
                String[] result = getDataTypeAndModuleForSDT(op.returnType);
                op.returnType = result[0];
                op.nickname = result[1]; // for put module name

                // if sdt is an array => should be converted in sdt array
                String nameRT = op.returnType.toLowerCase();
                // A return type that names an array model is replaced by that model's element type
                // and flagged as a list.
                if (arraySdtNames != null && arraySdtNames.containsKey(nameRT))
                {
                    op.returnType = arraySdtNames.get(nameRT);
                    op.isListContainer = true;
                }
            }
        }
    }

    private void defineParameterTypeInOperation(CodegenParameter prm)
    {
        // A null baseType is normalized to "" so the equals check below cannot throw.
        if (prm.baseType == null)
            prm.baseType ="";
        if (!prm.baseType.equals("Domain"))
        {
            if (this.isBasType(prm.dataType))
            {
                prm.baseType ="bas";
                prm.isPrimitiveType = true;
            }
            else if (isExtType(prm.dataType))
            {
                prm.baseType ="ext";
                prm.isPrimitiveType = true;
            }
            else
            {
                prm.baseType ="sdt";
                prm.isPrimitiveType = false;
                String[] result = getDataTypeAndModuleForSDT(prm.dataType);
                prm.dataType = result[0];
                prm.baseName = result[1]; // for put module name
            }
        }
    }

    private void defineParameterTypeInResponse(CodegenResponse r)
    {
        if (r.dataType != null)
            if (r.dataType.equals("array")){
                r.primitiveType = true;
            } else {
                if (this.isBasType(r.dataType))
                {
                    r.baseType ="bas";
                    r.primitiveType = true;
                }
                else if (this.isExtType(r.dataType))
                {
                    r.baseType ="ext";
                    r.primitiveType = true;
                }
                else
                {
                    r.baseType ="sdt";
                    r.primitiveType = false;

                    // if sdt is an array => should be converted in sdt array
                    String nameP = r.dataType.toLowerCase();
                    if (arraySdtNames != null && arraySdtNames.containsKey(nameP))
                    {
                        r.dataType = arraySdtNames.get(nameP);
                        r.isListContainer = true;
                    }
                    // the module stays with the return type, so a response of that type matches it
                    r.dataType = getDataTypeAndModuleForSDT(r.dataType)[0];
                }
            }
    }

    @Override
    public Map<String, Object> postProcessModels(Map<String, Object> objs) {
        List<Object> models = (List<Object>) objs.get("models");

        // Each model group's SDT GUID and level GUID come from the text of its models list, so
        // they depend on model content as well as the base URL.
        objs.put("guid", getNewGuid(GuidHelper.SDT, models.toString()));
        String guidLevel = getNewGuid(GuidHelper.SDTLevel, models.toString());

        for (Object _mo : models)
        {
            Map<String, Object> mo = (Map<String, Object>) _mo;
            CodegenModel cm = (CodegenModel) mo.get("model");

            // for add description to all model
            cm.description = descriptionFromName(cm.classname);

            if (cm.allowableValues == null) {
                cm.allowableValues = new LinkedHashMap<String, Object>();
            }
            cm.allowableValues.put("levelGuid", guidLevel);

            // variable name can't be the same as a sdt in java-client & same as reserved words
            String name = cm.name.toLowerCase();
            // Lower-cased names go into sdtNames, which later drives renaming in operations and
            // domains.
            if (!sdtNames.contains(name))
                sdtNames.add(name); // add all sdt names

            // if the model is an array, store the models in the arraySdtNames variable
            // arrays of sdt => should be converted to complex type
            // e.g.=> the variable : Pools as arrayPools where should be converted to complexType = "Pools"
            // e.g.=> NO definition(s) in model + (array type inside):   SDT Factures has a datatype Array of SDT Facture
            if (cm.isArrayModel && !arraySdtNames.containsKey(name))
                arraySdtNames.put(name, cm.arrayModelType);

            // if model has primitive type
            addPropertiesToModel(cm);

            for (CodegenProperty p : cm.allVars)
            {
                // for add description to all vars
                p.description = descriptionFromName(p.name);

                // the JSON name, kept before baseName is reused to carry a fresh random GUID per
                // property, so property GUIDs change on every run.
                String jsonName = Objects.toString(p.baseName, p.name);
                p.baseName = getNewGuid();
                p.datatype = getDataType(p.datatype, p.dataFormat);

                p.baseType = "";
                p.example = null;

                // Same order as for parameters: domain first, so defineVarTypeInModel skips domain
                // properties.
                defineDomainsInModel(p);
                defineCollectionsInModel(p);
                defineVarTypeInModel(p);

                p.complexType = extraProperties(p.datatype, p.complexType);
                String normalizedName = normalizeName(p.name);
                // A property whose name differs from its JSON name once normalized records its
                // original JSON name as an extra XML property before the name is replaced.
                if (!jsonName.equals(normalizedName)){
                    p.complexType += extraJsonNameProperties(jsonName);
                    p.name = normalizedName;
                }
            }
        }
        // domains - have been saved in defineDomainsInModel
        additionalProperties.put("domains", domains);

        return objs;
    }

    private void addPropertiesToModel(CodegenModel cm)
    {
        // A model with no vars, such as a bare array or primitive schema, gets one synthetic
        // property named after the class, typed from the first "type" found in its JSON.
        if (cm.hasVars == false)
        {
            // remove "\r\n"
            String modeljson = cm.modelJson.replaceAll("(\\r|\\n)", "");
            ObjectMapper mapper = new ObjectMapper();

            try {
                // get parameter type
                JsonNode rootNode = mapper.readTree(modeljson);
                List<String> type = rootNode.findValuesAsText("type");

                // findValuesAsText returns an empty list, not null, when nothing is found, so
                // type.get(0) can throw here; the catch below only prints the message and the
                // model keeps no vars.
                if (type != null)
                {
                    CodegenProperty p = new CodegenProperty();
                    p.name = cm.classname;

                    String typeParam = getDataType(type.get(0));
                    p.datatype = typeParam;

                    p.example = extraProperties(typeParam, type.get(0));
                    p.datatypeWithEnum = typeParam;

                    cm.allVars.add(p);
                }

            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }

    private void defineDomainsInModel(CodegenProperty p)
    {
        if (p.isEnum && p._enum != null)
        {
            // the variable name can't be the same as a sdt in java-client
            if (sdtNames.contains(p.name.toLowerCase()))
                p.name = "d_" + p.name;
            p.baseType = "Domain";
            Domain domain = new Domain(p.name, p.datatype, p._enum);
            if (!domains.contains(domain))
                domains.add(domain);
            p.datatype = p.name;
            p.isEnum = false;
            p.isPrimitiveType = false;
        }
    }

    private void defineCollectionsInModel(CodegenProperty p)
    {
        // Either field being "List" marks a collection; the element type comes from complexType.
        if (p.datatypeWithEnum.equals("List") || p.datatype.equals("List"))
        {
            p.isEnum = true;
            p.datatype = getDataType(p.complexType);
            CodegenProperty pArray = p.items;
            // An array whose items are themselves arrays becomes a two-dimensional "matrix";
            // extraProperties then adds the AttNumDim=2 property.
            if (pArray != null && pArray.datatype.equals("array"))
            {
                p.complexType = "matrix";
                p.datatype = getDataType(pArray.items.complexType);
                p.isEnum = false;
            }
        }
    }

    private void defineVarTypeInModel(CodegenProperty p)
    {
        if (!p.baseType.equals("Domain"))
        {
            if (this.isBasType(p.datatype))
            {
                p.baseType ="bas";
                p.isPrimitiveType = true;
            }
            else if(isExtType(p.datatype))
            {
                p.baseType ="ext";
                p.isPrimitiveType = true;
            }
            else
            {
                p.baseType ="sdt";
                p.isPrimitiveType = false;
                String[] result = getDataTypeAndModuleForSDT(p.datatype);
                p.datatype = result[0];
                // example is reused here to carry the SDT's module name.
                p.example = result[1];
            }
        }
    }

    @Override
    public Map<String, Object> postProcessAllModels(Map<String, Object> objs)
    {
        // Models are keyed by their normalized model name; if several share a key, the last one
        // wins.
        Map<String, CodegenModel> newModels = indexAllModelsByName(objs);

        // for sdt translation
        defineSDTLevelsInModels(newModels);
        defineModulesForSDTs(newModels.values());
        reDefineArrayofSDTs(newModels.values());

        additionalProperties.put("modules", modules);

        return objs;
    }

    @Override
    public String toModelName(String name)
    {
        return normalizeModelName(name);
    }

    // a dotted name (module.SDT) keeps its dots: each segment is normalized on its own
    private String normalizeModelName(String name)
    {
        return Arrays.stream(name.split("[.]")).map(this::normalizeName).collect(Collectors.joining("."));
    }

    private Map<String, CodegenModel> indexAllModelsByName(Map<String, Object> objs)
    {
        Map<String, CodegenModel> ret = new HashMap<>();
        for (Map.Entry<String, Object> entry : objs.entrySet())
        {
            String modelName = toModelName(entry.getKey());
            Map<String, Object> inner = (Map<String, Object>) entry.getValue();
            List<Object> models = (List<Object>) inner.get("models");
            for (Object _mo : models)
            {
                Map<String, Object> mo = (Map<String, Object>) _mo;
                CodegenModel cm = (CodegenModel) mo.get("model");
                ret.put(modelName, cm);
            }
        }
        return ret;
    }

    // for sdt - ensure no duplicate;
    private void defineSDTLevelsInModels(Map<String, CodegenModel> models)
    {
        for (CodegenModel cm : models.values())
        {
            CodegenModel parentLevel = getParentLevel(cm, models);
            if (parentLevel != null) // if cm has parent
            {
                // cm has parent no vendorExtensions
                cm.vendorExtensions = null;
                // cm becomes a level inside its parent: the matching parent var is removed and cm
                // is listed first in the parent's interfaces.
                cm.parent = parentLevel.name;

                if (parentLevel.interfaces == null)
                    parentLevel.interfaces = new ArrayList<>();

                for (CodegenProperty p : parentLevel.allVars)
                {
                    if (p.datatype.equalsIgnoreCase(cm.classname))
                    {
                        if (p.datatypeWithEnum.equals("array"))
                        {
                            cm.isEnum = true;
                            cm.defaultValue = p.items.description;
                            // get var name (should be unique)
                            cm.name = p.name;
                        }
                        // remove var from parent
                        parentLevel.allVars.remove(p);
                        break;
                    }
                }

                // SDT name without ModelName in variable declaration
                String[] sNames = cm.name.split("[.]");
                if (sNames.length > 1)
                    cm.name = sNames[sNames.length - 1];

                // Inserting at index 0 puts levels in reverse of the order they were visited.
                parentLevel.interfaces.add(0, cm.classname);

                if (parentLevel.interfaceModels == null)
                    parentLevel.interfaceModels = new ArrayList<CodegenModel>();
                parentLevel.interfaceModels.add(0, cm);
            }
            else { // sdt is "independent" (does notLevel)
                cm.name = cm.classname;
            }
        }
    }

    // get information from x-gx-level
    private CodegenModel getParentLevel(CodegenModel cm, Map<String, CodegenModel> models)
    {
        // remove "\r\n"
        String modeljson = cm.modelJson.replaceAll("(\\r|\\n)", "");
        ObjectMapper mapper = new ObjectMapper();

        try {
            // get json element x-gx-level
            JsonNode rootNode = mapper.readTree(modeljson);
            // The parent is named by the first "x-gx-level" value found anywhere in the model
            // JSON, matched exactly against each model's classVarName.
            List<String> xgx = rootNode.findValuesAsText("x-gx-level");
            if (!xgx.isEmpty()) // cm has elem:  x-gx-level
            {
                // get parent name
                String nParent = xgx.get(0);
                // typically xgx has one elem.
                // selectes the model by name
                for (CodegenModel cmParent : models.values())
                {
                    String classVarName = cmParent.classVarName;
                    if (classVarName.equals(nParent))
                        return cmParent;
                }
            }
        } catch (Exception e) {
            // A parse error is printed and treated as "no parent".
            System.out.println(e.getMessage());
        }
        return null;
    }

    // datatype not found in sdt names -> sdt level converted in variable
    // array sdt level: generate array of sdt
    private void reDefineArrayofSDTs(Collection<CodegenModel> models)
    {
        for (CodegenModel cm : models)
        {
            if (cm.parent == null) // default models: not generated from inline models -> not remove datatype
            {
                for (CodegenProperty p : cm.allVars)
                {
                    String namePT = p.datatype.toLowerCase();
                    if (arraySdtNames != null && arraySdtNames.containsKey(namePT))
                    {
                        p.datatype = arraySdtNames.get(namePT);
                        p.isEnum = true;
                    }
                }
            }
        }
    }

    // need to change classname (var declaration)
    // group sdt in module (sdt by name=moudle.name.SDT)
    private void defineModulesForSDTs(Collection<CodegenModel> models)
    {
        for (CodegenModel cm : models)
        {
            // A parent value starting with "null<String," is treated the same as having no parent.
            if(cm.parent != null && cm.parent.startsWith("null<String,")) cm.parent = null;
            if (cm.parent == null) // just define module for the main SDTs
            {
                // A dotted class name "a.b.Pet" gives module "a.b" and class "Pet"; a name with no
                // dot gets no module.
                String[] cName = cm.classname.split("[.]");
                if (cName.length > 1) // if model has module
                {
                    // remove moudle name in SDT name
                    cm.classname = cName[cName.length - 1];

                    // define module name
                    String nM = cName[0]; // first module name
                    for (int i=1; i < cName.length - 1; i++)
                        nM += "." + cName[i];

                    // each sdt should have a module
                    cm.vendorExtensions = new LinkedHashMap<String, Object>();
                    cm.vendorExtensions.put("module", nM);

                    Module newM = generateModule(nM);
                    // Module equality compares name and parent chain only, so an existing module's
                    // GUID is reused.
                    if (modules.contains(newM))
                    {
                        int index = modules.indexOf(newM);
                        cm.vendorExtensions.put("guidM", modules.get(index).guidM);
                    }
                    else
                    {
                        // Module GUIDs are random, so they differ between runs.
                        // Check if the module does not exist, then any of its parents exists?
                        addParentModules(nM);
                        cm.vendorExtensions.put("guidM", modules.get(modules.indexOf(newM)).guidM);
                    }

                    // add name to list, if not contains
                    if (!moduleNames.contains(nM))
                        moduleNames.add(nM);
                }
                else
                    cm.vendorExtensions = null;
            }
        }
    }

    private Module generateModule(String name)
    {
        String[] nameToArray = name.split("[.]");
        Module mo = null;
        for (String nameElem : nameToArray)
        {
            // Builds the chain from outermost to innermost and returns the innermost; it is used
            // only for equality checks, and its guidM stays null.
            mo = new Module(mo, nameElem);
        }
        return mo;
    }

    // to add parents modules that does not exists
    private void addParentModules(String name)
    {
        String[] nameToArray = name.split("[.]");
        Module mo = null;
        for (String nameElem : nameToArray)
        {
            Module newM = new Module(mo, nameElem);
            if (!modules.contains(newM))
            {
                newM.guidM = getNewGuid();
                newM.parent = mo;
                modules.add(newM);
            }
            mo = newM;
        }
    }

    @Override
    public String toApiName(String name) {
        // A tag with no name falls back to "DefaultApi".
        if (name.length() == 0)
            return "DefaultApi";
        return name;
    }

    // true if basic type
    private boolean isBasType(String type)
    {
        return baseTypes.contains(type);
    }

    // true if extended type
    private boolean isExtType(String type)
    {
        return extTypes.contains(type);
    }

    // split module name and SDT name if exists
    private String[] getDataTypeAndModuleForSDT(String _type)
    {
        String[] ret = new String[2];

        int nMaxCaracteres = 0;
        String nameM = null;

        // pick the longest matching module name
        for (String nameM_ : this.moduleNames)
        {
            // Picks the longest module name that, with a dot after it, is a prefix of the type, so
            // "a.b.Pet" matches "a.b" rather than "a", and "ab" matches no module.
            if (_type.startsWith(nameM_ + ".") && nameM_.length() > nMaxCaracteres)
            {
                nMaxCaracteres = nameM_.length();
                nameM = nameM_;
            }
        }
        if (nameM != null)
            _type = _type.replace((nameM + "."), "");

        ret[0] = _type;
        ret[1] = nameM;

        return ret;
    }

    private String extraJsonNameProperties(String nameOfJson)
    {
        return String.format("<Property><Name>idJsonName</Name><Value>%s</Value></Property>", nameOfJson);
    }

    private String extraProperties(String type, String typeNoFormat)
    {
        String extra = "";
        if (type != null && typeNoFormat != null)
        {
            switch(type)
            {
                case "Numeric":
                    extra = extraPropertiesForTypeNumeric(typeNoFormat);
                    break;
                case "VarChar":
                    extra = extraPropertiesForTypeVarChar(typeNoFormat);
                    break;
            }
            // This compares references, so it only matches when typeNoFormat is the same literal
            // instance as "matrix", as set in defineCollectionsInModel.
            if (typeNoFormat == "matrix")
                extra += extraPropertiesForTypeArray();
        }
        return extra;
    }

    private String extraPropertiesForTypeArray()
    {
        return "<Property><Name>AttNumDim</Name><Value>2</Value></Property>";
    }

    private String extraPropertiesForTypeNumeric (String type)
    {
        String extra = "";
        switch (type.toLowerCase())
        {
            case "integer":
                extra = "<Property><Name>Length</Name><Value>9</Value></Property>";
                extra += "<Property><Name>AttMaxLen</Name><Value>9</Value></Property>";
                break;
            case "int32":
                extra = "<Property><Name>Length</Name><Value>9</Value></Property>";
                extra += "<Property><Name>AttMaxLen</Name><Value>9</Value></Property>";
                break;
            case "int64":
                extra = "<Property><Name>Length</Name><Value>18</Value></Property>";
                extra += "<Property><Name>AttMaxLen</Name><Value>18</Value></Property>";
                break;
            case "long":
                extra = "<Property><Name>Length</Name><Value>18</Value></Property>";
                extra += "<Property><Name>AttMaxLen</Name><Value>18</Value></Property>";
                break;
            case "float":
                extra = "<Property><Name>Length</Name><Value>10</Value></Property>";
                extra += "<Property><Name>Decimals</Name><Value>2</Value></Property>";
                extra += "<Property><Name>AttMaxLen</Name><Value>10</Value></Property>";
                extra += "<Property><Name>AttAvgLen</Name><Value>2</Value></Property>";
                break;
            case "double":
                extra = "<Property><Name>Length</Name><Value>10</Value></Property>";
                extra += "<Property><Name>Decimals</Name><Value>2</Value></Property>";
                extra += "<Property><Name>AttMaxLen</Name><Value>10</Value></Property>";
                extra += "<Property><Name>AttAvgLen</Name><Value>2</Value></Property>";
                break;
        }
        return extra;
    }

    private String extraPropertiesForTypeVarChar(String type)
    {
        String extra = "<Property><Name>Length</Name><Value>256</Value></Property>";
        extra += "<Property><Name>AttMaxLen</Name><Value>256</Value></Property>";
        switch (type.toLowerCase())
        {
            case "password":
                extra += "<Property><Name>IsPassword</Name><Value>True</Value></Property>";
                break;
        }
        return extra;
    }

    private String descriptionFromName(String s)
    {
        // Inserts a space between a lower-case letter and the upper-case letter after it.
        return s.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
    }

    private String getNewGuid(UUID namespace, String name)
    {
        try {
            // GUIDs are derived from the namespace plus the base URL plus the name, so
            // regenerating the same spec against the same host yields the same GUIDs; changing
            // host or base path changes every deterministic GUID.
            return GuidHelper.Create(namespace, gxBaseURL + name, false).toString();
        } catch(Exception e) {
            System.err.println("Warning: could not generate deterministic guid for " + name + " Exception:" + e.getMessage());
            // If deterministic creation throws, a random GUID is returned instead, so that object
            // gets a different GUID on each run.
            return UUID.randomUUID().toString();
        }
    }

    private String getNewGuid()
    {
        return UUID.randomUUID().toString();
    }

    class Domain
    {
        static final int defaultLength = 20;

        public String name;
        public String type;
        public List<Value> values;
        public String guid;
        public int maxLength;
        public boolean lengthIsDefault;

        public Domain() {
        }

        public Domain(String name, String type, List<String> enums) {
            this.name = name;
            this.type = type;
            this.values = createListOfValues(enums);
            this.maxLength = maxLengthOfValues(this.values);
            // lengthIsDefault is true when every value fits in 20 characters.
            this.lengthIsDefault = this.maxLength <= defaultLength;
            guid = getNewGuid(GuidHelper.Domain, name + "," + type);
        }
        @Override
        public int hashCode() {
            int hash = 3;
            // Hash and equality use only the name, matching the first-wins behavior in the domains
            // list.
            hash = 59 * hash + Objects.hashCode(this.name);
            return hash;
        }

        private List<Value> createListOfValues(List<String> enums)
        {
            List<Value> list = new ArrayList<Value>();
            // Values are added from the last enum entry to the first, so the domain lists them in
            // reverse order.
            for (int i = enums.size() - 1; i >= 0; --i)
            {
                String en = enums.get(i).replaceAll("\\s+","");
                list.add(new Value(en));
            }
            return list;
        }

        private int maxLengthOfValues(List<Value> values)
        {
            int max = 0;
            for (Value v : values)
                if (v.value.length() > max)
                    max = v.value.length();

            return max;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Domain other = (Domain) obj;
            if (!Objects.equals(this.name, other.name)) {
                return false;
            }
            return true;
        }
    }

    private String normalizeName(String toNormalize) {
        // Each non-alphanumeric character becomes "_", and a leading non-letter gets the "value_"
        // prefix, e.g. "1-a" becomes "value_1_a" and "" becomes "value_".
        String normalizedName = toNormalize.replaceAll("[^\\p{Alnum}]", "_");
        // the name should start with letter
        if (normalizedName.isEmpty() || !Character.isLetter(normalizedName.charAt(0)))
            normalizedName = "value_" + normalizedName;
        return normalizedName;
    }

    private void normalizeNames(List<CodegenSecurity> list)
    {
        if (list != null)
            for (CodegenSecurity css : list)
                css.name = normalizeName(css.name);
    }

    class Value
    {
        public String name; // parsed
        public String description; // String or numerical value
        public String value; // original

        public Value( String val)
        {
            name = normalizeName(val);
            // Semicolons are escaped as "\;" in both the description and the value.
            description = val.replaceAll(";", Matcher.quoteReplacement("\\;"));
            value = val.replaceAll(";", Matcher.quoteReplacement("\\;"));
        }
    }

    class Module
    {
        public Module parent;
        public String name;
        public String guidM;

        public Module() {
        }

        public Module(Module parent, String name) {
            this.parent = parent;
            this.name = name;
        }

        // get Full NAme (including parent)
        public String getFullName()
        {
            String name = this.name;
            Module parent = this.parent;
            while (parent != null)
            {
                name = parent.name + "." + name;
                parent = parent.parent;
            }
            return name;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            // hashCode includes guidM but equals does not, so two modules that are equal can hash
            // differently when only one has a GUID; contains and indexOf on the list still work
            // because they use equals only.
            hash = 79 * hash + Objects.hashCode(this.parent);
            hash = 79 * hash + Objects.hashCode(this.name);
            return 79 * hash + Objects.hashCode(this.guidM);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Module other = (Module) obj;
            if (!Objects.equals(this.name, other.name)) {
                return false;
            }
            return Objects.equals(this.parent, other.parent);
        }

    }

    class JsonObject {
        public String name = "JsonObject";
        public String guid;
        public String guidLevel;
        public String guidProp;

        public JsonObject() {
            super();
            // The JsonObject SDT and level GUIDs are deterministic, but guidProp is random, and a
            // new instance is made each time a "JsonObject" type is mapped.
            guid = getNewGuid(GuidHelper.SDT, name);
            guidLevel = getNewGuid(GuidHelper.SDTLevel, name);
            guidProp = getNewGuid();
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 29 * hash + Objects.hashCode(this.name);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final JsonObject other = (JsonObject) obj;
            if (!Objects.equals(this.name, other.name)) {
                return false;
            }
            return true;
        }

    }

    /**
     * Deliberately returns the input unchanged; callers get text with no character escaping
     * applied.
     */
    public String escapeUnsafeCharacters(String input) {
        // no escaping
        return input;
    }

    /**
     * Escapes a quotation mark.
     *
     * @param input String to be cleaned up
     * @return string with quotation mark escaped
     */
    public String escapeQuotationMark(String input) {
        // escape double quotes
        return input.replace("\"", "\\\"");
    }

}
