/** $ClassName$ */
public class $ClassName$
{
}
