/*
 * Open base that gives subclasses such as DataModel an id and title.
 */
package kdev.ktebxanaidangiroshnai.data.model

open class BaseModel(val id: Int, val title: String)
