//-------------------------------------------------------------------------------------------------
class ABGhostBusterFilter {
//-------------------------------------------------------------------------------------------------

double redG, redGDark, redGMid, redGLight, redGDarkBand, redGMidBand, redGLightBand;
/**
 * Cyan-side counterparts of the red fields on the line above; askFilter in AnaBuilderMain shows
 * and parses all fourteen doubles by name, red fields first, in exactly this declared order.
 */
double cyanG, cyanGDark, cyanGMid, cyanGLight, cyanGDarkBand, cyanGMidBand, cyanGLightBand;
/**
 * Shown in askFilter's dialog as the words true or false and read back with Boolean.parseBoolean.
 */
boolean keepRC, keepCC;

//=================================================================================================
public ABGhostBusterFilter() {
//=================================================================================================

	redG = redGDark = redGMid = redGLight = redGDarkBand = redGMidBand = redGLightBand = 0;
	// A new filter starts with every gain, level and band at zero; askFilter uses one when the
	// view has no ghost buster filter yet.
	cyanG = cyanGDark = cyanGMid = cyanGLight = cyanGDarkBand = cyanGMidBand = cyanGLightBand = 0;
	keepRC = keepCC = false;

}

}
