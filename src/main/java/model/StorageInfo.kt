/*
 * Declares a type that has no properties or methods.
 */
package model

class StorageInfo
