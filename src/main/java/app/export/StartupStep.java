/*
 * Three startup stages, declared as preloader, language and ready.
 */
package app.export;

public enum StartupStep { PRELOADER, LANGUAGE, READY }
