/*
 * Collects the settings of a Gradle databases block: an access mode, host, port, service and
 * template names, a source directory, and four key-value maps for ssh, docker, evolution and
 * schema settings. Each map starts empty and is filled either from a map argument, which is merged
 * in, or from a closure that runs with the map as its delegate. Plain getters and setters serve
 * the build script, while the read methods give consumers values with defaults in place of nulls.
 */
package com.dorvorix.gradle;

import groovy.lang.Closure;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.gradle.api.GradleException;

@SuppressWarnings("unused")
public class DatabasesExtension {

    /**
     * Ways the database can be reached; this class only stores the chosen value and does not act
     * on it.
     */
    public enum Access {
        dockerSqlplus,
        sqlplus,
        sshSqlplus,
        sshDockerSqlplus
    }

    private Access access;

    private Map<String, Object> sshValues;

    private Map<String, Object> dockerValues;

    private Map<String, Object> evolutionValues;

    private String hostName;

    private Integer port;

    private Map<String, Object> schemaValues;

    private String serviceName;

    private File sourceDirValue;

    private String targetPath;

    private String templateName;

    /**
     * The four maps are created here so the ssh, docker, evolution and schema methods can merge
     * into them before any setter runs.
     */
    public DatabasesExtension() {
        sshValues = new HashMap<>();
        dockerValues = new HashMap<>();
        evolutionValues = new HashMap<>();
        schemaValues = new HashMap<>();
    }

    public void setAccess(Access access) {
        this.access = access;
    }

    public Access getAccess() {
        return access;
    }

    public void setSshValues(Map<String, Object> sshValues) {
        this.sshValues = sshValues;
    }

    public Map<String, Object> getSshValues() {
        return sshValues;
    }

    public void setDockerValues(Map<String, Object> dockerValues) {
        this.dockerValues = dockerValues;
    }

    public Map<String, Object> getDockerValues() {
        return dockerValues;
    }

    public void setEvolutionValues(Map<String, Object> evolutionValues) {
        this.evolutionValues = evolutionValues;
    }

    public Map<String, Object> getEvolutionValues() {
        return evolutionValues;
    }

    public void setHostName(String hostname) {
        this.hostName = hostname;
    }

    public String getHostName() {
        return hostName;
    }

    public void setSchemaValues(Map<String, Object> schemaValues) {
        this.schemaValues = schemaValues;
    }

    public Map<String, Object> getSchemaValues() {
        return schemaValues;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateName() {
        return templateName;
    }

    /**
     * Merges the given entries into the current map; a key given again overwrites the earlier
     * value.
     */
    public void ssh(Map<String, Object> map) {
        sshValues.putAll(map);
    }

    /**
     * Runs the closure once, right away, with the ssh map as its delegate, so names the closure
     * does not resolve on its owner are looked up on that map.
     */
    public void ssh(Closure<?> closure) {
        closure.setDelegate(sshValues);
        closure.call();
    }

    public void docker(Map<String, Object> map) {
        dockerValues.putAll(map);
    }

    public void docker(Closure<?> closure) {
        closure.setDelegate(dockerValues);
        closure.call();
    }

    public void evolution(Map<String, Object> map) {
        evolutionValues.putAll(map);
    }

    public void evolution(Closure<?> closure) {
        closure.setDelegate(evolutionValues);
        closure.call();
    }

    public void schema(Map<String, Object> map) {
        schemaValues.putAll(map);
    }

    public void schema(Closure<?> closure) {
        closure.setDelegate(schemaValues);
        closure.call();
    }

    /**
     * Existence is checked before the directory test, so a missing path reports not found rather
     * than not a directory; either failure throws GradleException after the unchecked File is
     * already stored in sourceDirValue.
     */
    public void sourceDir(String path) {
        sourceDirValue = new File(path);
        if (!sourceDirValue.exists()) {
            throw new GradleException("Source directory not found: " + sourceDirValue.getAbsolutePath());
        }
        if (!sourceDirValue.isDirectory()) {
            throw new GradleException("Not a source directory: " + sourceDirValue.getAbsolutePath());
        }
    }

    /**
     * Unlike the String form, stores the File without checking that it exists or is a directory.
     */
    public void sourceDir(File file) {
        sourceDirValue = file;
    }

    public File getSourceDir() {
        return sourceDirValue;
    }

    public Access readAccess() {
        return access;
    }

    public Map<String, Object> readSsh() {
        return sshValues;
    }

    public Map<String, Object> readEvolution() {
        return evolutionValues;
    }

    public File readSourceDir() {
        return getSourceDir();
    }

    /**
     * The read methods below replace a missing value with a default: localhost and 1521 for host
     * and port, and an empty string for the schema and name values.
     */
    public String readHostname() {
        return (null != hostName) ? hostName : "localhost";
    }

    public Integer readPort() {
        return (null != port) ? port : 1521;
    }

    /**
     * A schema entry of any type becomes text through toString; an absent key, or one mapped to
     * null, gives an empty string.
     */
    public String readDump() {
        Object value = schemaValues.get("dump");
        return (null != value) ? value.toString() : "";
    }

    public String readSchemaUser() {
        Object value = schemaValues.get("user");
        return (null != value) ? value.toString() : "";
    }

    public String readSchemaPassword() {
        Object value = schemaValues.get("password");
        return (null != value) ? value.toString() : "";
    }

    public String readSchemaPrefix() {
        Object value = schemaValues.get("prefix");
        return (null != value) ? value.toString() : "";
    }

    public String readSchemaSuffix() {
        Object value = schemaValues.get("suffix");
        return (null != value) ? value.toString() : "";
    }

    public String readServiceName() {
        return (null != serviceName) ? serviceName : "";
    }

    public String readTemplateName() {
        return (null != templateName) ? templateName : "";
    }

    /**
     * Unlike the other read methods, this returns null when no container is configured, so callers
     * must handle that case.
     */
    public String readDockerContainer() {
        Object value = dockerValues.get("container");
        return (null != value) ? value.toString() : null;
    }

    public String readDockerContainerTargetPath() {
        Object value = dockerValues.get("targetPath");
        return (null != value) ? value.toString() : getDefaultDockerContainerTargetPath();
    }

    /**
     * Builds the path from the JVM temp directory plus the service name: with java.io.tmpdir at
     * /tmp and service ORCL the result is /tmp/ORCL, and with no service name it is just /tmp. The
     * separator is always a forward slash, whatever the platform.
     */
    public String getDefaultDockerContainerTargetPath() {
        File tmpDir = new File(System.getProperty("java.io.tmpdir"));
        String serviceName = readServiceName();
        return tmpDir.getAbsolutePath() +
            ((null == serviceName || serviceName.isEmpty()) ? "" : ("/" + getServiceName()));
    }

}
