package io.ralraro.async.cli

/**
 * Marks the classes that supply the async commands (test, validate, mock, backward compatibility check).
 * Their command lines come from the providers' own interfaces, so it declares no members.
 */
interface CommandSupport
