/*
 * Empty abstract layer over ProgressDialog that adds no members.
 */
package R;

import app.calculator.ProgressDialog;

 abstract class StoreBase extends ProgressDialog
{
}
