/*
 * Builds one Element for each atomic number 1 to 118 in a static block, registering each by symbol
 * and by index, and computes electron configurations on request. The orbital configuration fills
 * orbitalOrder in sequence up to each orbital's capacity, then overwrites a run of orbitals for
 * the elements listed in exceptionsBySymbol. The shell configuration sums that result per shell.
 * Both results are computed once and cached per element. main prints every configuration and
 * asserts that the electron counts add up to the atomic number.
 */
package util;

import java.util.Arrays;
import java.util.HashMap;

/**
 * An element of atomic chemistry. One instance exists per element, so equality
 * checks can be done using "==". Elements up to 118 are provided in index order.
 */
public class Element{
	public static HashMap<String,Element>elementBySymbol=new HashMap<>();
	public static Element[]elementByIndex=new Element[118];
	/**
	 * Index number-1 puts hydrogen in slot 0; numbers outside 1 to 118 would fall outside the
	 * array.
	 */
	static void element(final String name,final String symbol,final int number){
		final Element e=new Element(name,symbol,(byte)number);
		elementBySymbol.put(symbol,e);
		elementByIndex[number-1]=e;
	}
	/**
	 * Relies on every slot being filled, which the static block does for all 118. The electron
	 * count check runs only with assertions enabled.
	 */
	public static void main(final String[]args){
		for(final Element e:elementByIndex){
			//Print the configuration
			System.out.print(e.symbol+": ");
			final int[]orbs=e.getElectronConfigurationByOrbitals();
			int electrons=0;
			for(int orbIndex=0;orbIndex<orbs.length;++orbIndex){
				electrons+=orbs[orbIndex];
				if(orbIndex!=0) System.out.print(", ");
				System.out.print(orbitalOrder[orbIndex].toString()+orbs[orbIndex]);
			}
			System.out.println();
			//Check correctness
			assert electrons==e.number:"Element "+e+" has "+electrons+" electrons...";
		}
	}
	public final String name,symbol;
	public final byte number;
	/**
	 * Caches filled lazily by the two configuration getters. The getters return these arrays
	 * themselves, so a caller that modifies one changes later results.
	 */
	private int[]configByOrbitals=null,configByShells=null;
	static{
		element("Hydrogen","H",1);
		element("Helium","He",2);
		element("Lithium","Li",3);
		element("Beryllium","Be",4);
		element("Boron","B",5);
		element("Carbon","C",6);
		element("Nitrogen","N",7);
		element("Oxygen","O",8);
		element("Fluorine","F",9);
		element("Neon","Ne",10);
		element("Sodium","Na",11);
		element("Magnesium","Mg",12);
		element("Aluminium","Al",13);
		element("Silicon","Si",14);
		element("Phosphorus","P",15);
		element("Sulphur","S",16);
		element("Chlorine","Cl",17);
		element("Argon","Ar",18);
		element("Potassium","K",19);
		element("Calcium","Ca",20);
		element("Scandium","Sc",21);
		element("Titanium","Ti",22);
		element("Vanadium","V",23);
		element("Chromium","Cr",24);
		element("Manganese","Mn",25);
		element("Iron","Fe",26);
		element("Cobalt","Co",27);
		element("Nickel","Ni",28);
		element("Copper","Cu",29);
		element("Zinc","Zn",30);
		element("Gallium","Ga",31);
		element("Germanium","Ge",32);
		element("Arsenic","As",33);
		element("Selenium","Se",34);
		element("Bromine","Br",35);
		element("Krypton","Kr",36);
		element("Rubidium","Rb",37);
		element("Strontium","Sr",38);
		element("Yttrium","Y",39);
		element("Zirconium","Zr",40);
		element("Niobium","Nb",41);
		element("Molybdenum","Mo",42);
		element("Technetium","Tc",43);
		element("Ruthenium","Ru",44);
		element("Rhodium","Rh",45);
		element("Palladium","Pd",46);
		element("Silver","Ag",47);
		element("Cadmium","Cd",48);
		element("Indium","In",49);
		element("Tin","Sn",50);
		element("Antimony","Sb",51);
		element("Tellurium","Te",52);
		element("Iodine","I",53);
		element("Xenon","Xe",54);
		element("Caesium","Cs",55);
		element("Barium","Ba",56);
		element("Lanthanum","La",57);
		element("Cerium","Ce",58);
		element("Praseodymium","Pr",59);
		element("Neodymium","Nd",60);
		element("Promethium","Pm",61);
		element("Samarium","Sm",62);
		element("Europium","Eu",63);
		element("Gadolinium","Gd",64);
		element("Terbium","Tb",65);
		element("Dysprosium","Dy",66);
		element("Holmium","Ho",67);
		element("Erbium","Er",68);
		element("Thulium","Tm",69);
		element("Ytterbium","Yb",70);
		element("Lutetium","Lu",71);
		element("Hafnium","Hf",72);
		element("Tantalum","Ta",73);
		element("Tungsten","W",74);
		element("Rhenium","Re",75);
		element("Osmium","Os",76);
		element("Iridium","Ir",77);
		element("Platinum","Pt",78);
		element("Gold","Au",79);
		element("Mercury","Hg",80);
		element("Thallium","Tl",81);
		element("Lead","Pb",82);
		element("Bismuth","Bi",83);
		element("Polonium","Po",84);
		element("Astatine","At",85);
		element("Radon","Rn",86);
		element("Francium","Fr",87);
		element("Radium","Ra",88);
		element("Actinium","Ac",89);
		element("Thorium","Th",90);
		element("Protactinium","Pa",91);
		element("Uranium","U",92);
		element("Neptunium","Np",93);
		element("Plutonium","Pu",94);
		element("Americium","Am",95);
		element("Curium","Cm",96);
		element("Berkelium","Bk",97);
		element("Californium","Cf",98);
		element("Einsteinium","Es",99);
		element("Fermium","Fm",100);
		element("Mendelevium","Md",101);
		element("Nobelium","No",102);
		element("Lawrencium","Lr",103);
		element("Rutherfordium","Rf",104);
		element("Dubnium","Db",105);
		element("Seaborgium","Sg",106);
		element("Bohrium","Bh",107);
		element("Hassium","Hs",108);
		element("Meitnerium","Mt",109);
		element("Darmstadtium","Ds",110);
		element("Roentgenium","Rg",111);
		element("Copernicium","Cp",112);
		element("Ununtrium","Uut",113);
		element("Ununquadium","Uuq",114);
		element("Ununpentium","Uup",115);
		element("Ununhexium","Uuh",116);
		element("Ununseptium","Uus",117);
		element("Ununoctium","Uuo",118);
	}
	protected Element(final String name,final String symbol,final byte number){
		this.name=name;
		this.symbol=symbol;
		this.number=number;
	}
	@Override
	public String toString(){
		// Symbol followed by atomic number; for example, iron gives Fe26.
		return this.symbol+this.number;
	}
	/**
	 * One subshell: nameIndex 0 to 3 for s, p, d, f, plus a zero-based shell index, so 3d has
	 * shellIndex 2.
	 */
	public static class OrbitalSet{
		private static char[]names={'s','p','d','f'};
		private byte nameIndex=-1,shellIndex;
		public OrbitalSet(final char name,final int shellIndex){
			for(int i=0;i<names.length;++i){
				if(name==names[i]){
					this.nameIndex=(byte)i;
					break;
				}
			}
			// A letter other than s, p, d or f leaves nameIndex at -1, and this check catches it
			// only when assertions are enabled.
			assert this.nameIndex!=-1;
			this.shellIndex=(byte)shellIndex;
		}
		@Override
		public String toString(){
			return (this.shellIndex+1)+""+names[this.nameIndex];
		}
		public int getShellIndex(){
			return this.shellIndex;
		}
		public int capacity(){
			// Two electrons per orbital across 2l+1 orbitals: s holds 2, p 6, d 10, f 14.
			return (1+2*this.nameIndex)*2;
		}
	}
	private static OrbitalSet orb(final String orbital){
		// Reads the shell digit, then the letter: "4f" gives name f and shellIndex '4'-'1' = 3.
		// Only single-digit shells parse.
		return new OrbitalSet(orbital.charAt(1),orbital.charAt(0)-'1');
	}
	static final HashMap<String,int[]>exceptionsBySymbol=new HashMap<>();
	static{
		//Elements whose configuration deviates from the filling order: first orbital index, then the corrected fill counts
		exceptionsBySymbol.put("Cr",new int[]{5,1,5});
		exceptionsBySymbol.put("Cu",new int[]{5,1,10});
		exceptionsBySymbol.put("Nb",new int[]{8,1,4});
		exceptionsBySymbol.put("Mo",new int[]{8,1,5});
		exceptionsBySymbol.put("Ru",new int[]{8,1,7});
		exceptionsBySymbol.put("Rh",new int[]{8,1,8});
		exceptionsBySymbol.put("Pd",new int[]{8,0,10});
		exceptionsBySymbol.put("Ag",new int[]{8,1,10});
		exceptionsBySymbol.put("La",new int[]{11,2,0,1});
		exceptionsBySymbol.put("Ce",new int[]{11,2,1,1});
		exceptionsBySymbol.put("Gd",new int[]{11,2,7,1});
		// Gold rewrites three orbitals starting at index 11: 6s1, 4f14, 5d10.
		exceptionsBySymbol.put("Au",new int[]{11,1,14,10});
		exceptionsBySymbol.put("Ac",new int[]{15,2,0,1});
		exceptionsBySymbol.put("Th",new int[]{15,2,0,2});
		exceptionsBySymbol.put("Pa",new int[]{15,2,2,1});
		exceptionsBySymbol.put("U",new int[]{15,2,3,1});
		exceptionsBySymbol.put("Np",new int[]{15,2,4,1});
		exceptionsBySymbol.put("Cm",new int[]{15,2,7,1});
	}
	/** The order in which to fill the orbitals. Any orbital of a specific shell can hold up to 2 electrons. */
	public static OrbitalSet[]orbitalOrder={
		orb("1s"),orb("2s"),orb("2p"),orb("3s"),orb("3p"),
		orb("4s"),orb("3d"),orb("4p"),orb("5s"),orb("4d"),
		orb("5p"),orb("6s"),orb("4f"),orb("5d"),orb("6p"),
		orb("7s"),orb("5f"),orb("6d"),orb("7p"),orb("8s"),
	};
	/**
	 * Returns an array indicating how many electrons are in each orbital of this element.
	 * @return The array of electron counts in the cloud.
	 */
	public int[]getElectronConfigurationByOrbitals(){
		if(this.configByOrbitals==null){
			final int[]fill=new int[orbitalOrder.length];
			int count=this.number,numOrbs=0;
			// Fills each orbital in orbitalOrder to its capacity, the last one only partly, and
			// numOrbs ends as the count of orbitals touched. For 118 electrons this stops after
			// 7p, the 19th of 20 entries.
			while(count>0){
				int cap=orbitalOrder[numOrbs].capacity();
				if(count<cap) cap=count;
				fill[numOrbs]+=cap;
				count-=cap;
				++numOrbs;
			}
			//Correct for any exceptions in the order
			final int[]err=exceptionsBySymbol.get(this.symbol);
			if(err!=null){
				final int errIndex=err[0],numErrors=err.length-1;
				// The trimmed length becomes the end of the corrected run, which can add an
				// orbital. Lanthanum's fill stops at 4f1 (13 orbitals), but its entry sets 6s2,
				// 4f0, 5d1, giving 14. Zero counts inside the run stay in the result.
				numOrbs=errIndex+numErrors;
				for(int i=0;i<numErrors;++i){
					fill[errIndex+i]=err[1+i];
				}
			}
			// Trims to the orbitals in use, so array positions line up with orbitalOrder.
			configByOrbitals=Arrays.copyOf(fill,numOrbs);
		}
		return configByOrbitals;
	}
	/**
	 * Returns an array indicating how many electrons are in each shell of this element.
	 * @return The array of electron counts in the cloud.
	 */
	public int[]getElectronConfigurationByShell(){
		if(this.configByShells==null){
			// Eight slots cover shell indices 0 to 7 used by orbitalOrder, with 8s at index 7.
			final int[]orbFill=getElectronConfigurationByOrbitals(),config=new int[8];
			int numShells=0;
			for(int i=0;i<orbFill.length;++i){
				// The shell count is the highest shell of any listed orbital, zero-filled ones
				// included; sodium's 1s2 2s2 2p6 3s1 gives [2, 8, 1].
				numShells=Math.max(numShells,orbitalOrder[i].shellIndex+1);
				config[orbitalOrder[i].shellIndex]+=orbFill[i];
			}
			this.configByShells=Arrays.copyOf(config,numShells);
		}
		return this.configByShells;
	}
}
