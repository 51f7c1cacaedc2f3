/*
 * Empty abstract layer over StoreBase that adds no fields or methods.
 */
package R;

 abstract class MapBase extends StoreBase
{
}
