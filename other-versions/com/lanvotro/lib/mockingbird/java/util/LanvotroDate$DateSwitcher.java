package com.lanvotro.lib.mockingbird.java.util;

import com.lanvotro.lib.mockingbird.invocation.VerificationMode;

import java.lang.reflect.Member;

// Referenced classes of package com.lanvotro.lib.mockingbird.java.util:
// LanvotroDate

class LanvotroDate$DateSwitcher extends ConstructorSwitcher {

    private static String[] strings = {decodeString(toCharArray("")),
            decodeString(toCharArray(""))};

    public Class getTargetClass() {
        return LanvotroDate.dateClass != null ? LanvotroDate.dateClass : (LanvotroDate.dateClass = LanvotroDate.classFor(strings[0]));
    }

    public Member switchMember(Member member) {
        if (VerificationMode.isOn()) {
            return super.switchMember(member);
        }
        return member;
    }

    private LanvotroDate$DateSwitcher() {
        super(LanvotroDate.dateClass != null ? LanvotroDate.dateClass : (LanvotroDate.dateClass = LanvotroDate.classFor(strings[0])), LanvotroDate.lanvotroDateClass != null ? LanvotroDate.lanvotroDateClass : (LanvotroDate.lanvotroDateClass = LanvotroDate.classFor(strings[1])));
    }

    LanvotroDate$DateSwitcher(LanvotroDate$1 marker) {
        this();
    }

    private static char[] toCharArray(String s) {
        char[] characters = s.toCharArray();
        if (characters.length < 2) {
            characters[0] ^= 0xa;
        }
        return characters;
    }

    private static String decodeString(char[] characters) {
        for (int i = 0; i < characters.length; i++) {
            int n;
            switch (i % 5) {
                case 0:
                    n = 107;
                    break;
                case 1:
                    n = 84;
                    break;
                case 2:
                    n = 29;
                    break;
                case 3:
                    n = 24;
                    break;
                default:
                    n = 10;
                    break;
            }
            characters[i] = (char) (characters[i] ^ n);
        }
        return new String(characters).intern();
    }
}
