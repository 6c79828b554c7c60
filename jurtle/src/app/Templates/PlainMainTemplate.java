/** $ClassName$ */
public class $ClassName$
{
    public static void main (String[] args)
    {
        // newClass replaces each $ClassName$ here with the name typed for the new class.
        System.out.println ("Hello from $ClassName$");
    }
}
