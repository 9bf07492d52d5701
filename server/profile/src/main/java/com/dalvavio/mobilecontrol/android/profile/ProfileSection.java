package com.dalvavio.mobilecontrol.android.profile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.Complete;
import org.simpleframework.xml.core.Persist;

/**
 * One section of an SMC profile (password policy, wifi, certificate...). Its parameters are kept
 * by name in insertion order; adding a parameter under a name already present replaces it in
 * place. A profile the device reports back carries the section's install result.
 */
@Root(name = "section", strict = false)
public class ProfileSection {

    @Attribute(name = "type", required = false)
    private String type;

    @Attribute(name = "formatVersion", required = false)
    private String formatVersion;

    @Attribute(name = "uuid", required = false)
    private String uuid;

    @Attribute(name = "name", required = false)
    private String name;

    /**
     * Only filled while the section is read or written; see {@link #parameters}.
     */
    @ElementListUnion({
            @ElementList(entry = "param", type = Parameter.class, inline = true, required = false),
            @ElementList(entry = "appList", type = AppList.class, inline = true, required = false),
            @ElementList(entry = "appRuntimePermissionsList", type = AppRuntimePermissionsList.class, inline = true, required = false)
    })
    private List<Parameter> parameterList;

    @Element(name = "result", required = false)
    private Result result;

    private final Map<String, Parameter> parameters = new LinkedHashMap<>();

    ProfileSection() {
    }

    public ProfileSection(String type, String formatVersion, String uuid, String name) {
        this.type = type;
        this.formatVersion = formatVersion;
        this.uuid = uuid;
        this.name = name;
    }

    @Commit
    private void afterRead() {
        if (parameterList != null) {
            for (Parameter parameter : parameterList) {
                parameters.put(parameter.getName(), parameter);
            }
        }
        parameterList = null;
    }

    @Persist
    private void beforeWrite() {
        parameterList = new ArrayList<>(parameters.values());
    }

    @Complete
    private void afterWrite() {
        parameterList = null;
    }

    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    /**
     * The live map, keyed by parameter name.
     */
    public Map<String, Parameter> getParameters() {
        return parameters;
    }

    public Parameter getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * @return the value of the named parameter, or null if the section has no such parameter
     */
    public String getParameterValue(String name) {
        Parameter parameter = parameters.get(name);
        return parameter != null ? parameter.getValue() : null;
    }

    public void addParameter(Parameter parameter) {
        parameters.put(parameter.getName(), parameter);
    }

    public void addParameter(String name, String value) {
        addParameter(new Parameter(name, value));
    }

    public Result getResult() {
        return result;
    }

    /**
     * The device's result of installing the section; code 0 is success.
     */
    @Root(name = "result", strict = false)
    public static class Result {

        @Attribute(name = "code", required = false)
        private Integer code;

        public Integer getCode() {
            return code;
        }
    }
}
