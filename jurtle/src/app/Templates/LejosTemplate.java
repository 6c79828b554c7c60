/** $ClassName$, for the Lego RCX */
public class $ClassName$
{
    public static void main (String[] args)
    {
    }
}
