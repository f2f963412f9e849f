package kd.fi.cas.helper;

/**
 * 开发环境 (whether the module runs in a development environment, where bills may be numbered
 * without coding rules). The system property {@code cas.devenv} says so; without it an
 * environment counts as a development one.
 */
public class DevHelper {

    public static boolean isDevEnv() {
        // A set property counts only when it reads "true" in any case. Every other value means not
        // a development environment.
        return Boolean.parseBoolean(System.getProperty("cas.devenv", "true"));
    }
}
