package pl.cyralia.ms.helpers;

// Only the type of the unused itemizedoverlay fields in the Contact24 screens; nothing creates it.
public class GminyOverlay {
}
