package altaria.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    TriangleStripArray() {

        // doesn't seem to need to do anything
    }

    public TriangleStripArray(int firstIndex, int[] stripLengths) {

        // firstIndex is cast to short, so values above 32767 wrap.
        create((short)firstIndex,null,stripLengths);
    }

    public TriangleStripArray(int[] indices, int[] stripLengths) {

        create((short)0,indices,stripLengths);
    }

    void create(short firstIndex, int[] indices, int[] stripLengths) {

        int m=stripLengths.length;
        if (indices!=null) {
            int j=indices.length;
            if (j==m*3) { // every strip is a single triangle
                short[] sa=new short[j];
                for(int k=0;k<j;++k) { // copy
                    sa[k]=(short)indices[k];
                }
                m_short=sa;
                m_n=sa.length;
                m_triangles=true;
                return;
            }
        }

        // count indices, including the degenerate ones joining the strips
        int p=0;
        int k=0;
        // m becomes the index of the last strip; an empty stripLengths throws here.
        m-=1;
        for(int i=0;i<m;++i) {
            p+=stripLengths[i];
            // E.g. lengths {3,4}: 3+2=5, padded to 6, plus 4 gives 10.
            k=k+stripLengths[i]+2;
            k+=k&1; // pad to an even position
        }
        k+=stripLengths[m];
        // All strips empty leaves m_short unset.
        if (p+stripLengths[m]==0) { // nothing to build
            return;
        }

        short[] sa=new short[k];
        k=0;
        int j=0;
        for(int z=0;z<=m;++z) { // m is the last index

            if (z!=0) { // no joint before the first strip
                // repeat the last
                sa[k]=sa[k-1];
                ++k;
                // The next strip starts at an even position so its first triangle keeps its
                // winding.
                if ((k&1)==0) { // keep the winding order
                    sa[k]=sa[k-1];
                    ++k;
                }
                // Duplicate the next strip's first index; firstIndex already points there.
                if (indices!=null)
                    sa[k]=(short)indices[j];
                else
                    sa[k]=firstIndex;
                ++k;
            }

            int s=stripLengths[z];
            if (indices==null) {
                while(s-->0) {
                    // firstIndex keeps rising, so strips use consecutive indices.
                    sa[k]=firstIndex++;
                    ++k;
                }
            }
            else {
                while(s-->0) {
                    sa[k]=(short)indices[j++];
                    ++k;
                }
            }
        }

        m_n=k;
        m_short=sa;
    }

}
