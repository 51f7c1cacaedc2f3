package R;

 /**
  * Package-private layer over ProgressDialog that adds no members.
  */
 abstract class StoreBase extends ProgressDialog
{
}
