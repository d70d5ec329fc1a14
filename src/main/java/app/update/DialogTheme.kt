/*
 * Keeps the dialog's style id and layout id in one place.
 */
package app.update

/** The theme and the layout that the upgrade dialog is built from. */
object DialogTheme {
    val themeId = R.style.UpgradeDialogTheme
    val DEFAULT = R.layout.dialog_upgrade
}
