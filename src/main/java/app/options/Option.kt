/*
 * Holds one selectable entry's key, title, subtitle and selected state.
 */
package app.options

class Option {

    var selected = false
    var key = ""
    var title = ""
    var subtitle = ""

}
