/*
 * Draws one of two TM-30 views on top of BaseGraph. With the Rf/Rg flag set, it shows a diagram
 * image with one marked point and its value. Otherwise it shows a second image with reference and
 * test closed curves, sixteen coloured arrows between matching points, and a legend. The flag
 * drives the whole class: layoutGraph picks axis ranges and grid visibility from it, dataToPixel
 * picks the coordinate mapping, drawBackgroundImage picks the asset and onDraw picks the overlay.
 * invalidate re-runs layoutGraph, so after setRfRgPlot or new data the caller should invalidate so
 * that ranges and drawing follow. In the Rf/Rg mode every overlay position goes through
 * dataToPixel, which also rewrites the graph's origin on each call.
 */
package com.nordatra.uspectrumx.MKModule.Graph;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.nordatra.uspectrumx.util.ImageLoader;
import com.nordatra.uspectrumx.util.UiUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;

/**
 * TM-30 graph drawn over a diagram image: either the Rf/Rg diagram with a single point,
 * or the colour vector graphic with reference and test curves.
 */
public final class TM30Graph extends BaseGraph {
    /**
     * Mode switch, true by default. It is read by layoutGraph, dataToPixel, drawBackgroundImage
     * and onDraw. setRfRgPlot only stores it, so a new value takes effect on the next invalidate
     * and draw.
     */
    private boolean isRfRgPlot = true;

    /**
     * The single Rf/Rg point, with Rf on x and Rg on y, in data units. It is clamped to the axis
     * ranges only when mapped to pixels, so the stored value and its printed label keep the
     * unclamped numbers.
     */
    @NotNull
    private PointF ptRfRg;

    /**
     * Reference points for the vector view. They are drawn as a black closed curve and serve as
     * arrow tails. Fewer than 16 points skip both the curve and the arrows.
     */
    @NotNull
    private ArrayList<PointF> dataRef;

    /**
     * Test points for the vector view. They are drawn as a red closed curve and serve as arrow
     * tips, matched to dataRef by index.
     */
    @NotNull
    private ArrayList<PointF> dataTst;

    /**
     * Legend entry drawn at the bottom left in vector mode. Its text height also sets the height
     * of the whole legend strip.
     */
    @NotNull
    private BaseGraph.Label labelRef;

    /**
     * Legend entry drawn at the bottom right in vector mode, with its red swatch placed to the
     * left of the text.
     */
    @NotNull
    private BaseGraph.Label labelTst;

    /**
     * Sixteen arrow colours. Entry i colours the arrow from dataRef[i] to dataTst[i] in
     * drawVectors, which reads indices 0 to 15.
     */
    @NotNull
    private final int[] tm30Colors;

    /**
     * X values paired by index with planckPointY. Both arrays are also reachable as the two rows
     * of planckPoint.
     */
    private final float[] planckPointX = new float[]{0.6499f, 0.6472f, 0.6361f, 0.6348f, 0.6226f, 0.6225f, 0.6095f, 0.6104f, 0.5966f, 0.5983f, 0.5841f, 0.5864f, 0.572f, 0.5747f, 0.5601f, 0.5632f, 0.5486f, 0.5519f, 0.5375f, 0.5408f, 0.5267f, 0.53f, 0.5162f, 0.5195f, 0.5062f, 0.5093f, 0.4965f, 0.4995f, 0.4872f, 0.49f, 0.4782f, 0.4808f, 0.4696f, 0.472f, 0.4614f, 0.4636f, 0.4535f, 0.4555f, 0.446f, 0.4478f, 0.4388f, 0.4404f, 0.432f, 0.4333f, 0.4254f, 0.4266f, 0.4192f, 0.4202f, 0.4132f, 0.414f, 0.4075f, 0.4082f, 0.4021f, 0.4026f, 0.3969f, 0.3973f, 0.3919f, 0.3922f, 0.3872f, 0.3873f, 0.3827f, 0.3827f, 0.3784f, 0.3783f, 0.3743f, 0.3741f, 0.3704f, 0.3701f, 0.3666f, 0.3662f, 0.3631f, 0.3625f, 0.3596f, 0.359f, 0.3563f, 0.3557f, 0.3532f, 0.3524f, 0.3502f, 0.3494f, 0.3473f, 0.3464f, 0.3446f, 0.3436f, 0.3419f, 0.3409f, 0.3394f, 0.3383f, 0.3369f, 0.3358f, 0.3346f, 0.3334f, 0.3323f, 0.3311f, 0.3302f, 0.3289f, 0.3281f, 0.3268f, 0.3261f, 0.3247f, 0.3242f, 0.3228f, 0.3223f, 0.3209f, 0.3205f, 0.319f, 0.3188f, 0.3173f, 0.3171f, 0.3156f, 0.3155f, 0.314f, 0.314f, 0.3124f, 0.3125f, 0.3109f, 0.311f, 0.3094f, 0.3097f, 0.308f, 0.3083f, 0.3066f, 0.307f, 0.3053f, 0.3058f, 0.304f, 0.3045f, 0.3028f, 0.3034f, 0.3016f, 0.3022f, 0.3004f, 0.3011f, 0.2993f, 0.3f, 0.2982f, 0.299f, 0.2971f, 0.298f, 0.2961f, 0.297f, 0.2951f, 0.2961f, 0.2942f, 0.2952f, 0.2932f, 0.2943f, 0.2923f, 0.2934f, 0.2914f, 0.2926f, 0.2906f, 0.2917f, 0.2897f, 0.291f, 0.2889f, 0.2902f, 0.2881f, 0.2894f, 0.2874f, 0.2887f, 0.2866f, 0.288f, 0.2859f, 0.2873f, 0.2852f, 0.2866f, 0.2845f, 0.286f, 0.2839f, 0.2853f, 0.2832f, 0.2847f, 0.2826f, 0.2841f, 0.282f, 0.2835f, 0.2813f, 0.2829f, 0.2808f, 0.2824f, 0.2802f, 0.2818f, 0.2796f, 0.2813f, 0.2791f, 0.2807f, 0.2785f, 0.2802f, 0.278f, 0.2797f, 0.2775f, 0.2792f, 0.277f, 0.2788f, 0.2765f, 0.2783f, 0.2761f, 0.2778f, 0.2756f, 0.2774f, 0.2751f, 0.277f, 0.2747f, 0.2765f, 0.2743f, 0.2761f, 0.2738f, 0.2757f, 0.2734f, 0.2753f, 0.273f, 0.2749f, 0.2726f, 0.2745f, 0.2722f, 0.2742f, 0.2719f, 0.2738f, 0.2715f, 0.2734f, 0.2711f, 0.2731f, 0.2708f, 0.2727f, 0.2704f, 0.2724f, 0.2701f, 0.2721f, 0.2697f, 0.2717f, 0.2694f, 0.2714f, 0.2691f, 0.2711f, 0.2688f, 0.2708f, 0.2684f, 0.2705f, 0.2681f, 0.2702f, 0.2678f, 0.2699f, 0.2675f, 0.2696f, 0.2673f, 0.2694f, 0.267f, 0.2691f, 0.2667f, 0.2688f, 0.2664f, 0.2686f, 0.2662f, 0.2683f, 0.2659f, 0.268f, 0.2656f, 0.2678f, 0.2654f, 0.2675f, 0.2651f, 0.2673f, 0.2649f, 0.2671f, 0.2646f, 0.2668f, 0.2644f, 0.2666f, 0.2642f, 0.2664f, 0.2639f, 0.2662f, 0.2637f, 0.2659f, 0.2635f, 0.2657f, 0.2633f, 0.2655f, 0.2631f, 0.2653f, 0.2629f, 0.2651f, 0.2626f, 0.2649f, 0.2624f, 0.2647f, 0.2622f, 0.2645f, 0.262f, 0.2643f, 0.2618f, 0.2641f, 0.2617f, 0.2639f, 0.2615f, 0.2638f, 0.2613f, 0.2636f, 0.2611f, 0.2634f, 0.2609f, 0.2632f, 0.2607f, 0.2631f, 0.2606f, 0.2629f, 0.2604f, 0.2627f, 0.2602f, 0.2626f, 0.2601f, 0.2624f, 0.2599f, 0.2622f, 0.2597f, 0.2621f, 0.2596f, 0.2619f, 0.2594f, 0.2618f, 0.2593f, 0.2616f, 0.2591f, 0.2615f, 0.259f, 0.2613f, 0.2588f, 0.2612f, 0.2587f, 0.261f, 0.2585f, 0.2609f, 0.2584f, 0.2608f, 0.2582f, 0.2606f, 0.2581f, 0.2605f, 0.258f, 0.2604f, 0.2578f, 0.2602f, 0.2577f, 0.2601f, 0.2575f, 0.26f, 0.2574f, 0.2598f, 0.2573f, 0.2597f, 0.2572f, 0.2596f, 0.257f, 0.2595f, 0.2569f, 0.2593f, 0.2568f, 0.2592f, 0.2567f, 0.2591f, 0.2566f, 0.259f, 0.2564f, 0.2589f, 0.2563f, 0.2588f, 0.2562f, 0.2587f, 0.2561f, 0.2586f, 0.256f, 0.2584f, 0.2559f, 0.2583f, 0.2558f, 0.2582f, 0.2557f, 0.2581f, 0.2555f, 0.258f, 0.2554f, 0.2579f, 0.2553f, 0.2578f, 0.2552f, 0.2577f, 0.2551f, 0.2576f, 0.255f, 0.2575f, 0.2549f, 0.2574f, 0.2548f, 0.2573f, 0.2547f, 0.2572f, 0.2546f, 0.2571f, 0.2546f, 0.2571f, 0.2545f, 0.257f, 0.2544f, 0.2569f, 0.2543f, 0.2568f, 0.2542f, 0.2567f, 0.2541f, 0.2566f, 0.254f, 0.2565f, 0.2539f, 0.2564f, 0.2538f, 0.2564f, 0.2537f, 0.2563f, 0.2537f, 0.2562f, 0.2536f, 0.2561f, 0.2535f, 0.256f, 0.2534f, 0.2559f, 0.2533f, 0.2559f, 0.2533f, 0.2558f, 0.2532f, 0.2557f, 0.2531f, 0.2556f, 0.253f, 0.2556f, 0.2529f, 0.2555f, 0.2529f, 0.2554f, 0.2528f, 0.2553f, 0.2527f, 0.2553f, 0.2526f, 0.2552f, 0.2526f, 0.2551f, 0.2525f, 0.2551f, 0.2524f, 0.255f, 0.2524f, 0.2549f, 0.2523f, 0.2548f, 0.2522f, 0.2548f, 0.2521f, 0.2547f, 0.2521f, 0.2546f, 0.252f, 0.2546f, 0.2519f, 0.2545f, 0.2519f, 0.2544f, 0.2518f, 0.2544f, 0.2517f, 0.2543f, 0.2517f, 0.2543f, 0.2516f, 0.2542f, 0.2516f, 0.2541f, 0.2515f, 0.2541f, 0.2514f, 0.254f, 0.2514f, 0.254f, 0.2513f, 0.2539f, 0.2512f, 0.2538f, 0.2512f, 0.2538f, 0.2511f, 0.2537f, 0.2511f, 0.2537f, 0.251f, 0.2536f, 0.251f, 0.2535f, 0.2509f, 0.2535f, 0.2508f, 0.2534f, 0.2508f, 0.2534f, 0.2507f, 0.2533f, 0.2507f, 0.2533f, 0.2506f, 0.2532f, 0.2506f, 0.2532f, 0.2505f, 0.2531f, 0.2505f, 0.2531f, 0.2504f, 0.253f, 0.2503f, 0.253f, 0.2503f, 0.2529f, 0.2502f, 0.2529f, 0.2502f, 0.2528f, 0.2501f, 0.2528f, 0.2501f, 0.2527f, 0.25f, 0.2527f, 0.25f, 0.2526f, 0.2499f, 0.2526f, 0.2499f, 0.2525f, 0.2499f, 0.2525f, 0.2498f, 0.2524f, 0.2498f, 0.2524f, 0.2497f, 0.2523f, 0.2497f, 0.2523f, 0.2496f, 0.2523f, 0.2496f, 0.2522f, 0.2495f, 0.2522f, 0.2495f, 0.2521f, 0.2494f, 0.2521f, 0.2494f, 0.252f, 0.2493f, 0.252f, 0.2493f, 0.2519f, 0.2493f, 0.2519f, 0.2492f, 0.2519f, 0.2492f, 0.2518f, 0.2491f, 0.2518f, 0.2491f, 0.2517f, 0.249f, 0.2517f, 0.249f, 0.2517f, 0.249f, 0.2516f, 0.2489f, 0.2516f, 0.2489f, 0.2515f, 0.2488f, 0.2515f, 0.2488f, 0.2515f, 0.2488f, 0.2514f, 0.2487f, 0.2514f, 0.2487f, 0.2513f, 0.2487f, 0.2513f, 0.2486f, 0.2513f, 0.2486f, 0.2512f, 0.2485f, 0.2512f, 0.2485f, 0.2512f, 0.2485f, 0.2511f, 0.2484f, 0.2511f, 0.2484f, 0.2511f, 0.2484f, 0.251f, 0.2483f, 0.251f, 0.2483f, 0.2509f, 0.2482f, 0.2509f, 0.2482f, 0.2509f, 0.2482f, 0.2508f, 0.2481f, 0.2508f, 0.2481f, 0.2508f, 0.2481f, 0.2507f, 0.248f, 0.2507f, 0.248f, 0.2507f, 0.248f, 0.2506f, 0.2479f, 0.2506f, 0.2479f, 0.2506f, 0.2479f, 0.2505f, 0.2478f, 0.2505f, 0.2478f, 0.2505f, 0.2478f, 0.2505f, 0.2477f, 0.2504f, 0.2477f, 0.2504f, 0.2477f, 0.2504f, 0.2476f, 0.2503f, 0.2476f, 0.2503f, 0.2476f, 0.2503f, 0.2476f, 0.2502f, 0.2475f, 0.2502f, 0.2475f, 0.2502f, 0.2475f, 0.2502f, 0.2474f, 0.2501f, 0.2474f, 0.2501f, 0.2474f, 0.2501f, 0.2473f, 0.25f, 0.2473f, 0.25f, 0.2473f, 0.25f, 0.2473f, 0.25f, 0.2472f, 0.2499f, 0.2472f, 0.2499f, 0.2472f, 0.2499f, 0.2471f, 0.2498f, 0.2471f, 0.2498f, 0.2471f, 0.2498f, 0.2471f, 0.2498f, 0.247f, 0.2497f, 0.247f, 0.2497f, 0.247f, 0.2497f, 0.247f, 0.2497f, 0.2469f, 0.2496f, 0.2469f, 0.2496f, 0.2469f, 0.2496f, 0.2468f, 0.2496f, 0.2468f, 0.2495f, 0.2468f, 0.2495f, 0.2468f, 0.2495f, 0.2467f, 0.2495f, 0.2467f, 0.2494f, 0.2467f, 0.2494f, 0.2467f, 0.2494f, 0.2466f, 0.2494f, 0.2466f, 0.2493f, 0.2466f, 0.2493f, 0.2466f, 0.2493f, 0.2465f, 0.2493f, 0.2465f, 0.2492f, 0.2465f, 0.2492f, 0.2465f, 0.2492f, 0.2465f, 0.2492f, 0.2464f, 0.2491f, 0.2464f, 0.2491f, 0.2464f, 0.2491f, 0.2464f, 0.2491f, 0.2463f, 0.2491f, 0.2463f, 0.249f, 0.2463f, 0.249f, 0.2463f, 0.249f, 0.2462f, 0.249f, 0.2462f, 0.2489f, 0.2462f, 0.2489f, 0.2462f, 0.2489f, 0.2462f, 0.2489f, 0.2461f, 0.2489f, 0.2461f, 0.2488f, 0.2461f, 0.2488f, 0.2461f, 0.2488f, 0.246f, 0.2488f, 0.246f, 0.2487f, 0.246f};

    /**
     * Y values matched index for index with planckPointX.
     */
    private final float[] planckPointY = new float[]{0.3474f, 0.3506f, 0.3594f, 0.3612f, 0.3703f, 0.371f, 0.3801f, 0.3797f, 0.3887f, 0.3874f, 0.3962f, 0.394f, 0.4025f, 0.3996f, 0.4076f, 0.4041f, 0.4118f, 0.4077f, 0.415f, 0.4104f, 0.4173f, 0.4123f, 0.4188f, 0.4134f, 0.4196f, 0.4139f, 0.4198f, 0.4138f, 0.4194f, 0.4132f, 0.4186f, 0.4122f, 0.4173f, 0.4108f, 0.4158f, 0.4091f, 0.4139f, 0.4071f, 0.4118f, 0.405f, 0.4095f, 0.4026f, 0.407f, 0.4002f, 0.4044f, 0.3976f, 0.4018f, 0.395f, 0.399f, 0.3923f, 0.3962f, 0.3895f, 0.3934f, 0.3868f, 0.3905f, 0.3841f, 0.3877f, 0.3813f, 0.3849f, 0.3786f, 0.382f, 0.3759f, 0.3793f, 0.3733f, 0.3765f, 0.3707f, 0.3738f, 0.3681f, 0.3711f, 0.3656f, 0.3685f, 0.3631f, 0.3659f, 0.3607f, 0.3634f, 0.3583f, 0.3609f, 0.356f, 0.3585f, 0.3538f, 0.3561f, 0.3516f, 0.3538f, 0.3494f, 0.3516f, 0.3473f, 0.3494f, 0.3453f, 0.3472f, 0.3433f, 0.3451f, 0.3413f, 0.3431f, 0.3394f, 0.3411f, 0.3376f, 0.3392f, 0.3358f, 0.3373f, 0.3341f, 0.3355f, 0.3324f, 0.3337f, 0.3307f, 0.3319f, 0.3291f, 0.3302f, 0.3275f, 0.3286f, 0.326f, 0.327f, 0.3245f, 0.3254f, 0.3231f, 0.3238f, 0.3217f, 0.3224f, 0.3203f, 0.3209f, 0.319f, 0.3195f, 0.3177f, 0.3181f, 0.3164f, 0.3168f, 0.3152f, 0.3154f, 0.314f, 0.3142f, 0.3128f, 0.3129f, 0.3117f, 0.3117f, 0.3106f, 0.3105f, 0.3095f, 0.3094f, 0.3084f, 0.3082f, 0.3074f, 0.3071f, 0.3064f, 0.3061f, 0.3054f, 0.305f, 0.3044f, 0.304f, 0.3035f, 0.303f, 0.3026f, 0.302f, 0.3017f, 0.3011f, 0.3008f, 0.3001f, 0.3f, 0.2992f, 0.2992f, 0.2983f, 0.2983f, 0.2975f, 0.2976f, 0.2966f, 0.2968f, 0.2958f, 0.296f, 0.295f, 0.2953f, 0.2942f, 0.2946f, 0.2934f, 0.2939f, 0.2927f, 0.2932f, 0.2919f, 0.2925f, 0.2912f, 0.2918f, 0.2905f, 0.2912f, 0.2898f, 0.2905f, 0.2891f, 0.2899f, 0.2884f, 0.2893f, 0.2878f, 0.2887f, 0.2871f, 0.2881f, 0.2865f, 0.2876f, 0.2859f, 0.287f, 0.2853f, 0.2865f, 0.2847f, 0.2859f, 0.2841f, 0.2854f, 0.2836f, 0.2849f, 0.283f, 0.2844f, 0.2825f, 0.2839f, 0.2819f, 0.2834f, 0.2814f, 0.2829f, 0.2809f, 0.2825f, 0.2804f, 0.282f, 0.2799f, 0.2816f, 0.2794f, 0.2811f, 0.2789f, 0.2807f, 0.2785f, 0.2803f, 0.278f, 0.2799f, 0.2776f, 0.2794f, 0.2771f, 0.279f, 0.2767f, 0.2786f, 0.2763f, 0.2783f, 0.2758f, 0.2779f, 0.2754f, 0.2775f, 0.275f, 0.2771f, 0.2746f, 0.2768f, 0.2742f, 0.2764f, 0.2738f, 0.2761f, 0.2735f, 0.2757f, 0.2731f, 0.2754f, 0.2727f, 0.2751f, 0.2724f, 0.2747f, 0.272f, 0.2744f, 0.2717f, 0.2741f, 0.2713f, 0.2738f, 0.271f, 0.2735f, 0.2707f, 0.2732f, 0.2703f, 0.2729f, 0.27f, 0.2726f, 0.2697f, 0.2723f, 0.2694f, 0.272f, 0.2691f, 0.2718f, 0.2688f, 0.2715f, 0.2685f, 0.2712f, 0.2682f, 0.2709f, 0.2679f, 0.2707f, 0.2676f, 0.2704f, 0.2673f, 0.2702f, 0.2671f, 0.2699f, 0.2668f, 0.2697f, 0.2665f, 0.2694f, 0.2663f, 0.2692f, 0.266f, 0.269f, 0.2657f, 0.2687f, 0.2655f, 0.2685f, 0.2652f, 0.2683f, 0.265f, 0.2681f, 0.2648f, 0.2678f, 0.2645f, 0.2676f, 0.2643f, 0.2674f, 0.2641f, 0.2672f, 0.2638f, 0.267f, 0.2636f, 0.2668f, 0.2634f, 0.2666f, 0.2632f, 0.2664f, 0.2629f, 0.2662f, 0.2627f, 0.266f, 0.2625f, 0.2658f, 0.2623f, 0.2656f, 0.2621f, 0.2654f, 0.2619f, 0.2653f, 0.2617f, 0.2651f, 0.2615f, 0.2649f, 0.2613f, 0.2647f, 0.2611f, 0.2645f, 0.2609f, 0.2644f, 0.2607f, 0.2642f, 0.2606f, 0.264f, 0.2604f, 0.2639f, 0.2602f, 0.2637f, 0.26f, 0.2635f, 0.2598f, 0.2634f, 0.2597f, 0.2632f, 0.2595f, 0.2631f, 0.2593f, 0.2629f, 0.2592f, 0.2628f, 0.259f, 0.2626f, 0.2588f, 0.2625f, 0.2587f, 0.2623f, 0.2585f, 0.2622f, 0.2584f, 0.262f, 0.2582f, 0.2619f, 0.258f, 0.2618f, 0.2579f, 0.2616f, 0.2577f, 0.2615f, 0.2576f, 0.2613f, 0.2574f, 0.2612f, 0.2573f, 0.2611f, 0.2572f, 0.2609f, 0.257f, 0.2608f, 0.2569f, 0.2607f, 0.2567f, 0.2606f, 0.2566f, 0.2604f, 0.2565f, 0.2603f, 0.2563f, 0.2602f, 0.2562f, 0.2601f, 0.2561f, 0.26f, 0.2559f, 0.2598f, 0.2558f, 0.2597f, 0.2557f, 0.2596f, 0.2555f, 0.2595f, 0.2554f, 0.2594f, 0.2553f, 0.2593f, 0.2552f, 0.2591f, 0.255f, 0.259f, 0.2549f, 0.2589f, 0.2548f, 0.2588f, 0.2547f, 0.2587f, 0.2546f, 0.2586f, 0.2545f, 0.2585f, 0.2543f, 0.2584f, 0.2542f, 0.2583f, 0.2541f, 0.2582f, 0.254f, 0.2581f, 0.2539f, 0.258f, 0.2538f, 0.2579f, 0.2537f, 0.2578f, 0.2536f, 0.2577f, 0.2535f, 0.2576f, 0.2534f, 0.2575f, 0.2533f, 0.2574f, 0.2532f, 0.2573f, 0.2531f, 0.2572f, 0.253f, 0.2572f, 0.2529f, 0.2571f, 0.2528f, 0.257f, 0.2527f, 0.2569f, 0.2526f, 0.2568f, 0.2525f, 0.2567f, 0.2524f, 0.2566f, 0.2523f, 0.2565f, 0.2522f, 0.2565f, 0.2521f, 0.2564f, 0.252f, 0.2563f, 0.2519f, 0.2562f, 0.2518f, 0.2561f, 0.2517f, 0.256f, 0.2516f, 0.256f, 0.2516f, 0.2559f, 0.2515f, 0.2558f, 0.2514f, 0.2557f, 0.2513f, 0.2557f, 0.2512f, 0.2556f, 0.2511f, 0.2555f, 0.2511f, 0.2554f, 0.251f, 0.2554f, 0.2509f, 0.2553f, 0.2508f, 0.2552f, 0.2507f, 0.2551f, 0.2507f, 0.2551f, 0.2506f, 0.255f, 0.2505f, 0.2549f, 0.2504f, 0.2548f, 0.2503f, 0.2548f, 0.2503f, 0.2547f, 0.2502f, 0.2546f, 0.2501f, 0.2546f, 0.25f, 0.2545f, 0.25f, 0.2544f, 0.2499f, 0.2544f, 0.2498f, 0.2543f, 0.2497f, 0.2542f, 0.2497f, 0.2542f, 0.2496f, 0.2541f, 0.2495f, 0.2541f, 0.2495f, 0.254f, 0.2494f, 0.2539f, 0.2493f, 0.2539f, 0.2493f, 0.2538f, 0.2492f, 0.2537f, 0.2491f, 0.2537f, 0.2491f, 0.2536f, 0.249f, 0.2536f, 0.2489f, 0.2535f, 0.2489f, 0.2534f, 0.2488f, 0.2534f, 0.2487f, 0.2533f, 0.2487f, 0.2533f, 0.2486f, 0.2532f, 0.2485f, 0.2532f, 0.2485f, 0.2531f, 0.2484f, 0.253f, 0.2484f, 0.253f, 0.2483f, 0.2529f, 0.2482f, 0.2529f, 0.2482f, 0.2528f, 0.2481f, 0.2528f, 0.2481f, 0.2527f, 0.248f, 0.2527f, 0.248f, 0.2526f, 0.2479f, 0.2526f, 0.2478f, 0.2525f, 0.2478f, 0.2525f, 0.2477f, 0.2524f, 0.2477f, 0.2524f, 0.2476f, 0.2523f, 0.2476f, 0.2523f, 0.2475f, 0.2522f, 0.2474f, 0.2522f, 0.2474f, 0.2521f, 0.2473f, 0.2521f, 0.2473f, 0.252f, 0.2472f, 0.252f, 0.2472f, 0.2519f, 0.2471f, 0.2519f, 0.2471f, 0.2518f, 0.247f, 0.2518f, 0.247f, 0.2517f, 0.2469f, 0.2517f, 0.2469f, 0.2516f, 0.2468f, 0.2516f, 0.2468f, 0.2516f, 0.2467f, 0.2515f, 0.2467f, 0.2515f, 0.2466f, 0.2514f, 0.2466f, 0.2514f, 0.2465f, 0.2513f, 0.2465f, 0.2513f, 0.2464f, 0.2513f, 0.2464f, 0.2512f, 0.2463f, 0.2512f, 0.2463f, 0.2511f, 0.2463f, 0.2511f, 0.2462f, 0.251f, 0.2462f, 0.251f, 0.2461f, 0.251f, 0.2461f, 0.2509f, 0.246f, 0.2509f, 0.246f, 0.2508f, 0.2459f, 0.2508f, 0.2459f, 0.2508f, 0.2459f, 0.2507f, 0.2458f, 0.2507f, 0.2458f, 0.2506f, 0.2457f, 0.2506f, 0.2457f, 0.2506f, 0.2456f, 0.2505f, 0.2456f, 0.2505f, 0.2456f, 0.2505f, 0.2455f, 0.2504f, 0.2455f, 0.2504f, 0.2454f, 0.2503f, 0.2454f, 0.2503f, 0.2454f, 0.2503f, 0.2453f, 0.2502f, 0.2453f, 0.2502f, 0.2452f, 0.2502f, 0.2452f, 0.2501f, 0.2452f, 0.2501f, 0.2451f, 0.2501f, 0.2451f, 0.25f, 0.245f, 0.25f, 0.245f, 0.25f, 0.245f, 0.2499f, 0.2449f, 0.2499f, 0.2449f, 0.2498f, 0.2449f, 0.2498f, 0.2448f, 0.2498f, 0.2448f, 0.2497f, 0.2447f, 0.2497f, 0.2447f, 0.2497f, 0.2447f, 0.2497f, 0.2446f, 0.2496f, 0.2446f, 0.2496f, 0.2446f, 0.2496f, 0.2445f, 0.2495f, 0.2445f, 0.2495f, 0.2445f, 0.2495f, 0.2444f, 0.2494f, 0.2444f, 0.2494f, 0.2444f, 0.2494f, 0.2443f, 0.2493f, 0.2443f, 0.2493f, 0.2443f, 0.2493f, 0.2442f, 0.2492f, 0.2442f, 0.2492f, 0.2442f, 0.2492f, 0.2441f, 0.2492f, 0.2441f, 0.2491f, 0.2441f, 0.2491f, 0.244f, 0.2491f, 0.244f, 0.249f, 0.244f, 0.249f, 0.2439f, 0.249f, 0.2439f, 0.249f, 0.2439f, 0.2489f, 0.2438f, 0.2489f};

    /**
     * Row 0 is planckPointX and row 1 is planckPointY. The rows are the same array objects, not
     * copies, so a change made through either view shows in the other.
     */
    @NotNull
    private final float[][] planckPoint;

    /**
     * Code-only constructor with no XML attributes. It delegates down to the three-argument
     * constructor.
     */
    public TM30Graph(@NotNull final Context context) {
        this(context, null);
    }

    /**
     * Constructor used when inflating from a layout. It passes a default style of 0.
     */
    public TM30Graph(@NotNull final Context context, @Nullable final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Sets up empty data lists and Calibri 16 legend labels, then the colour table and the
     * combined point array. Since ptRfRg ends as (0.5, 0.5), an unset point in Rf/Rg mode clamps
     * to the lower-left corner (50, 60) of the ranges that layoutGraph sets.
     */
    public TM30Graph(@NotNull final Context context, @Nullable final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);

        this.ptRfRg = new PointF();
        this.dataRef = new ArrayList<>();
        this.dataTst = new ArrayList<>();
        this.labelRef = new BaseGraph.Label(
            new BaseGraph.Font(BaseGraph.Companion.getFontCalibriPath(), 16.0f, this.getTypefaceCalibri()),
            "Reference Illuminant"
        );
        this.labelTst = new BaseGraph.Label(
            new BaseGraph.Font(BaseGraph.Companion.getFontCalibriPath(), 16.0f, this.getTypefaceCalibri()),
            "Test Source"
        );

        // This replaces the empty point created above, so the effective starting value is (0.5,
        // 0.5). reset later sets it to (0, 0) instead.
        this.ptRfRg = new PointF(0.5f, 0.5f);
        this.tm30Colors = new int[]{Color.rgb(230, 40, 40), Color.rgb(231, 75, 75), Color.rgb(251, 129, 46), Color.rgb(255, 181, 41),
                Color.rgb(203, 202, 70), Color.rgb(126, 185, 76), Color.rgb(65, 192, 109), Color.rgb(0, 156, 124),
                Color.rgb(22, 188, 176), Color.rgb(0, 164, 191), Color.rgb(0, 133, 195), Color.rgb(59, 98, 170),
                Color.rgb(109, 104, 174), Color.rgb(106, 78, 133), Color.rgb(157, 105, 161), Color.rgb(167, 79, 129)};
        // Stores references to the two arrays declared above. The fields are initialised before
        // the constructor body runs, so neither row is null here.
        this.planckPoint = new float[][]{this.planckPointX, this.planckPointY};
    }

    /**
     * Maps a data point to view pixels. In Rf/Rg mode it clamps the point to the axis ranges and
     * maps it into the fixed sub-rectangle where the diagram image has its axes. In vector mode it
     * shifts the point by 1.5 on both axes and uses the base mapping.
     */
    @Override
    @NotNull
    public PointF dataToPixel(@NotNull PointF value) {
        // Works on a copy, so clamping never alters the caller's point, for example the stored
        // ptRfRg.
        PointF v = new PointF(value.x, value.y);

        // Clamping keeps out-of-range values on the diagram's edge instead of outside it. For
        // example, Rf 45 with x range 50 to 100 maps as Rf 50.
        if (this.isRfRgPlot) {
            if (v.x > this.getXTicks().getRange().getEnd()) {
                v.x = this.getXTicks().getRange().getEnd();
            } else if (v.x < this.getXTicks().getRange().getStart()) {
                v.x = this.getXTicks().getRange().getStart();
            }

            if (v.y > this.getYTicks().getRange().getEnd()) {
                v.y = this.getYTicks().getRange().getEnd();
            } else if (v.y < this.getYTicks().getRange().getStart()) {
                v.y = this.getYTicks().getRange().getStart();
            }

            // The diagram's axes cover a fixed part of the plot area, given in 1/800 of its size
            PointF pBoundsOfPlotArea = new PointF(this.getBoundsOfPlotArea().width(), this.getBoundsOfPlotArea().height());
            // The axes span 472/800 of the plot width and 758/800 of its height. On an 800 by 800
            // plot area that is 472 by 758 pixels.
            PointF pDiagram = new PointF(pBoundsOfPlotArea.x * 472.0f / 800.0f, pBoundsOfPlotArea.y * 758.0f / 800.0f);
            // With the Rf/Rg ranges from layoutGraph the spans are 50 on x and 80 on y, assuming
            // span is end minus start.
            PointF rangeSpan = new PointF(this.getXTicks().getRange().span(), this.getYTicks().getRange().span());
            // The origin is rebuilt from the base mapping of the ranges' start corner on every
            // call. It is then shifted right by 169/800 of the width and up by 35/800 of the
            // height, where pixel y grows downward. This overwrites the graph's shared origin, so
            // it is only stable while the plot area and ranges stay the same between calls.
            this.setOrigin(super.dataToPixel(
                new PointF(this.getXTicks().getRange().getStart(), this.getYTicks().getRange().getStart()))
            );
            this.setOrigin(new PointF(this.getOrigin().x + pBoundsOfPlotArea.x * 169.0f / 800.0f,
                    this.getOrigin().y - pBoundsOfPlotArea.y * 35.0f / 800.0f));

            // The distance from the range start in data units. Because of the clamping above, it
            // lies between 0 and the span.
            PointF offset = new PointF(v.x - this.getXTicks().getRange().getStart(), v.y - this.getYTicks().getRange().getStart());

            // Worked example on an 800 by 800 area for the point (75, 100): the offset is (25,
            // 40), so x = origin.x + 25 * 472 / 50 = origin.x + 236.
            v.x = this.getOrigin().x + offset.x * pDiagram.x / rangeSpan.x;
            // y is subtracted because screen y grows downward. For the same example, y = origin.y
            // - 40 * 758 / 80 = origin.y - 379.
            v.y = this.getOrigin().y - offset.y * pDiagram.y / rangeSpan.y;

            return v;
        }
            // Vector mode: with both ranges 0 to 3, adding 1.5 puts data (0, 0) at the middle of
            // the axes. Points are therefore expected around zero, and, for example, (-1.5, 1.5)
            // lands at the left edge, half-way up.
            v.x += 1.5f;
            v.y += 1.5f;
            // The base mapping is used unchanged for the shifted point, and no clamping is applied
            // in this mode.
            return super.dataToPixel(v);
    }

    /**
     * Draws a filled arrow from tail to tip with head size headSize in pixels. The paint's style
     * decides fill and stroke.
     */
    public final void drawArrow(@NotNull final Canvas canvas, final float headSize, @NotNull final PointF tail, @NotNull final PointF tip, @NotNull final Paint paint) {
        // Head corners, filled in below from the tip and the reverse direction of the arrow.
        PointF corner1 = new PointF();
        PointF corner2 = new PointF();
        // Angle from the tip back toward the tail. The two head corners sit headSize
        // px from the tip, 30 degrees either side of that line.
        double atan2 = Math.atan2(tail.y - tip.y, tail.x - tip.x);
        // 30 degrees is written as pi * 30 / 180. Example: tail (0, 0), tip (10, 0), headSize 4
        // gives atan2 = pi, and corner1 at angle pi + 30 degrees is (10 - 3.46, 0 - 2) = (6.54,
        // -2).
        double cos = Math.cos(atan2 + 3.1415926 * 30.0 / 180.0);
        corner1.x = (float)(tip.x + headSize * cos);
        corner1.y = (float)(tip.y + headSize * Math.sin(atan2 + 3.1415926 * 30.0 / 180.0));
        // The mirror corner at minus 30 degrees. In the same example it is (6.54, 2).
        corner2.x = (float)(tip.x + headSize * Math.cos(atan2 - 3.1415926 * 30.0 / 180.0));
        corner2.y = (float)(tip.y + headSize * Math.sin(atan2 - 3.1415926 * 30.0 / 180.0));
        // The notch lies halfway between the tip and the midpoint of the head's base. The shaft ends
        // there, and the head outline is notched back toward it.
        final PointF baseMid = new PointF((corner1.x + corner2.x) / 2.0f, (corner1.y + corner2.y) / 2.0f);
        // In the example, baseMid is (6.54, 0) and the notch is (8.27, 0), so the head is an
        // arrowhead with a dent in its back edge.
        final PointF notch = new PointF((tip.x + baseMid.x) / 2.0f, (tip.y + baseMid.y) / 2.0f);
        final Path path = new Path();
        // The shaft is traced as tail to notch and back. It encloses no area, so it shows only
        // when the paint also strokes, as drawVectors does with FILL_AND_STROKE.
        path.moveTo(tail.x, tail.y);
        path.lineTo(notch.x, notch.y);
        // The head outline runs notch, corner1, tip, corner2 and back to the notch. These four
        // points enclose the filled area.
        path.lineTo(corner1.x, corner1.y);
        path.lineTo(tip.x, tip.y);
        path.lineTo(corner2.x, corner2.y);
        path.lineTo(notch.x, notch.y);
        path.lineTo(tail.x, tail.y);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Stretches the diagram image for the current mode over the whole plot area at about 90%
     * opacity. The asset is decoded again on every draw.
     */
    public void drawBackgroundImage(@NotNull final Canvas canvas) {
        if (this.isRfRgPlot) {
            // Rf/Rg mode uses the Rf/Rg diagram asset. The bitmap's full source rectangle is
            // scaled into the plot bounds without keeping its aspect ratio.
            final Bitmap decodeImgAssets = ImageLoader.loadBitmapFromAssets(this.getContext(), "images/TM30RfRgDiagram.png");
            final Paint paint = new Paint();
            // 229 of 255 is about 90% opacity, so whatever lies beneath in the plot area shows
            // through faintly.
            paint.setAlpha(229);
            canvas.drawBitmap(decodeImgAssets, new Rect(0, 0, decodeImgAssets.getWidth(), decodeImgAssets.getHeight()), this.getBoundsOfPlotArea(), paint);
        }
        else {
            // Vector mode uses the colour vector diagram asset, drawn the same way as the other
            // branch.
            final Bitmap decodeImgAssets2 = ImageLoader.loadBitmapFromAssets(this.getContext(), "images/TM30Diagram.png");

            final Paint paint2 = new Paint();
            paint2.setAlpha(229);
            canvas.drawBitmap(decodeImgAssets2, new Rect(0, 0, decodeImgAssets2.getWidth(), decodeImgAssets2.getHeight()), this.getBoundsOfPlotArea(), paint2);
        }
    }

    /**
     * Strokes the points as one closed polygon in the given colour, with each point placed through
     * dataToPixel. Fewer than 16 points draws nothing, so an empty list after reset draws nothing.
     */
    public void drawClosedCurve(@NotNull final Canvas canvas, @NotNull final ArrayList<PointF> value, final int color)
    {
        if (value.size() < 16) return;

        final Resources resources = this.getResources();
        // Density turns the 2 dp line width into pixels, and the base graph's scale factor
        // multiplies it further.
        final float n = resources.getDisplayMetrics().density;
 
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(255);
        paint.setStrokeWidth(2.0f * n * BaseGraph.Companion.getScale());
        paint.setAntiAlias(true);
        paint.setColor(color);
        // The first point starts the path. The loop then adds a line to each later point in list
        // order.
        final PointF pixelFromIndex = this.dataToPixel(value.get(0));

        final Path path = new Path();
        path.moveTo(pixelFromIndex.x, pixelFromIndex.y);
        for (int i = 1, size = value.size(); i < size; ++i) {
            final PointF pixelFromIndex2 = this.dataToPixel(value.get(i));
            path.lineTo(pixelFromIndex2.x, pixelFromIndex2.y);
        }

        // Closing the path adds the segment from the last point back to the first, so the curve
        // needs no repeated end point.
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Draws the base graph body first, then the diagram image over it. Swapping the two calls
     * would let the base body cover the image.
     */
    @Override
    public void drawGraphBody(@NotNull final Canvas canvas) {
        super.drawGraphBody(canvas);
        this.drawBackgroundImage(canvas);
    }

    /**
     * Draws the bottom legend in vector mode: a black line swatch and white reference text on the
     * left, and white test text with a red swatch before it on the right. Everything sits in a
     * strip as tall as the reference text plus two gaps, across the full plot width.
     */
    public void drawLabels(@NotNull Canvas canvas) {
        final Rect refTextBounds = this.measureText(this.labelRef.getFont(), this.labelRef.getText());
        final Rect tstTextBounds = this.measureText(this.labelTst.getFont(), this.labelTst.getText());
        
        final Resources resources = this.getResources();
        final float n = resources.getDisplayMetrics().density;
        // Sizes in pixels: n2 is the 20 dp swatch length, n3 the 2 dp line width and vertical
        // swatch offset, and n4 twice n3, used as the gap. At density 2 and scale 1 they are 40, 4
        // and 8 px.
        final float n2 = 20.0f * n * BaseGraph.Companion.getScale();
        final float n3 = 2.0f * n * BaseGraph.Companion.getScale();
        final float n4 = n3 * 2.0f;
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        paint.setStrokeWidth(n3);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        // The text size comes from the reference font for both labels, so the test label is also
        // drawn at the reference font's size.
        paint.setTextSize(UiUtils.converter.dpToPxFloat(this.getContext(), this.labelRef.getFont().getDip()) * BaseGraph.Companion.getScale());
        paint.setTypeface(this.labelRef.getFont().getTypeface());
        
        // The legend strip: for example, with 20 px text and n4 = 8 it is 20 + 32 = 52 px tall,
        // ending at the plot bottom.
        Rect rect = new Rect(
            this.getBoundsOfPlotArea().left, 
            this.getBoundsOfPlotArea().bottom - refTextBounds.height() - (int)(n4 * 2.0f + 0.5f), 
            this.getBoundsOfPlotArea().right, 
            this.getBoundsOfPlotArea().bottom
        );
        
        // The reference swatch runs from 2 px inside the left edge to n2, lowered by n3 below the
        // strip's centre line.
        canvas.drawLine(rect.left + 2.0f, n3 + rect.exactCenterY(), rect.left + n2, n3 + rect.exactCenterY(), paint);
        paint.setColor(Color.WHITE);
        // The x value adds half the text width past the swatch and the gap. The width halving is
        // integer division.
        this.drawRotatedText(
            canvas, this.labelRef.getText(), 
            rect.left + n2 + n4 + refTextBounds.width() / 2, 
            rect.exactCenterY(), 0.0f, paint
        );
        paint.setColor(Color.RED);
        // The red test swatch ends n4 before the test text's width, measured from the right edge,
        // and extends n2 further left.
        canvas.drawLine(
            rect.right - tstTextBounds.width() - n4, 
            rect.exactCenterY() + n3, 
            rect.right - tstTextBounds.width() - n2 - n4, 
            rect.exactCenterY() + n3, paint
        );
        paint.setColor(Color.WHITE);
        this.drawRotatedText(
            canvas, this.labelTst.getText(), 
            (float) rect.right - tstTextBounds.width() / 2 - 4,
            rect.exactCenterY(), 0.0f, paint
        );
    }

    /**
     * Marks ptRfRg with a teal dot outlined in black, then prints its value as "(Rf, Rg)" with one
     * decimal each, for example (85.23, 102.5) gives "(85.2, 102.5)". The text is drawn twice,
     * outline then fill, at the same spot.
     */
    public void drawReferencePoint(@NotNull final Canvas canvas)
    {
        final Resources resources = this.getResources();
        float n = 0;
        n = resources.getDisplayMetrics().density;
        
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAlpha(255);
        // Stroke width is one dp in pixels. It is used for the dot's outline and, later, the
        // outline of the text.
        paint.setStrokeWidth(n);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);

        final Paint paint2 = new Paint();
        paint2.setStyle(Paint.Style.FILL);
        paint2.setAlpha(255);
        paint2.setStrokeWidth(n);
        paint2.setAntiAlias(true);
        paint2.setColor(Color.parseColor("#12B5B0"));
        
		// The position goes through dataToPixel, so an out-of-range point is drawn on the diagram
		// edge while the label still shows the unclamped numbers.
		final PointF pf = this.dataToPixel(this.ptRfRg);

        // Dot radius is 3 dp scaled by the graph scale. Fill is drawn first and the outline on
        // top, so the black ring stays visible.
        final float n2 = UiUtils.converter.dpToPxFloat(this.getContext(), 3.0f) * BaseGraph.Companion.getScale();
        canvas.drawCircle(pf.x, pf.y, n2, paint2);
        canvas.drawCircle(pf.x, pf.y, n2, paint);

        // String.format uses the default locale, so the decimal mark follows the device setting.
        final String format = String.format("(%.1f, %.1f)", this.ptRfRg.x, this.ptRfRg.y);
        final BaseGraph.Font font = new BaseGraph.Font(BaseGraph.Companion.getFontCalibriPath(), 16.0f, this.getTypefaceCalibri());
        final BaseGraph.Label label = new BaseGraph.Label(font, format);
        final Rect textBounds = this.measureText(label.getFont(), label.getText());
        final PointF pointF = new PointF(pf.x, pf.y);
        // Place the value label above the point in the lower half of the plot, below it otherwise
        pointF.y = (((pf.y >= this.getBoundsOfPlotArea().top + this.getBoundsOfPlotArea().height() / 2) ? (pf.y - textBounds.height() * 1.5f) : (pf.y + textBounds.height() * 1.5f)));

        paint.setTextSize(UiUtils.converter.dpToPxFloat(this.getContext(), label.getFont().getDip()) * BaseGraph.Companion.getScale());

        paint2.setTextSize(UiUtils.converter.dpToPxFloat(this.getContext(), label.getFont().getDip()) * BaseGraph.Companion.getScale());
        // The black stroke pass goes first and the teal fill pass is drawn over it, which gives
        // outlined text. Reversing the order would let the outline cover the fill.
        this.drawRotatedText(canvas, label.getText(), pointF.x, pointF.y, 0.0f, paint);
        this.drawRotatedText(canvas, label.getText(), pointF.x, pointF.y, 0.0f, paint2);
    }

    /**
     * Returns the live list. Changes to it show on the next draw.
     */
    public final ArrayList<PointF> getDataRef() {
        return this.dataRef;
    }

    public final ArrayList<PointF> getDataTst() {
        return this.dataTst;
    }

    public final BaseGraph.Label getLabelRef() {
        return this.labelRef;
    }

    public final BaseGraph.Label getLabelTst() {
        return this.labelTst;
    }

    /**
     * Returns the internal array without copying, so a caller's changes alter this graph's data.
     */
    public final float[][] getPlanckPoint() {
        return this.planckPoint;
    }

    public final float[] getPlanckPointX() {
        return this.planckPointX;
    }

    public final float[] getPlanckPointY() {
        return this.planckPointY;
    }

    public final PointF getPtRfRg() {
        return this.ptRfRg;
    }

    /**
     * Returns the internal colour table used by drawVectors. Edits change the arrow colours.
     */
    public final int[] getTM30_COLOR() {
        return this.tm30Colors;
    }

    /**
     * Sets axis ranges, tick counts, grid and border for the current mode. It then hides ticks,
     * titles and axis labels, zeroes tick padding, and only then lets the base graph lay out with
     * those settings. Calling super first would lay out with the previous values.
     */
    @Override
    public void layoutGraph() {
        if (this.isRfRgPlot) {
            this.getXTicks().setNum(9);
            this.getYTicks().setNum(9);
            // The Rf/Rg ranges: Rf 50 to 100 and Rg 60 to 140. dataToPixel clamps to these and
            // maps them onto the diagram's axis rectangle.
            this.getXTicks().getRange().setStart(50.0f);
            this.getXTicks().getRange().setEnd(100.0f);
            this.getYTicks().getRange().setStart(60.0f);
            this.getYTicks().getRange().setEnd(140.0f);
            // Grid and border are hidden in this mode, so only the diagram image shows axes.
            this.getXGrid().setHidden(true);
            this.getYGrid().setHidden(true);
            this.setBorderHidden(true);
        }
        else {
            this.getXTicks().setNum(7);
            this.getYTicks().setNum(7);
            // The vector mode uses 0 to 3 on both axes. Together with the 1.5 shift in
            // dataToPixel, this centres data zero on the plot.
            this.getXTicks().getRange().setStart(0.0f);
            this.getXTicks().getRange().setEnd(3.0f);
            this.getYTicks().getRange().setStart(0.0f);
            this.getYTicks().getRange().setEnd(3.0f);
            this.getXGrid().setHidden(false);
            this.getYGrid().setHidden(false);
            this.setBorderHidden(false);
        }

        this.getXTicks().setHidden(true);
        this.getYTicks().setHidden(true);
        this.getTitleLabel().setHidden(true);
        this.getXAxisLabel().setHidden(true);
        this.getYAxisLabel().setHidden(true);

        // Zero padding keeps the plot area free of tick-label margins, since tick labels are
        // hidden in both modes.
        this.getXTicks().getPadding().left = 0;
        this.getXTicks().getPadding().right = 0;
        this.getYTicks().getPadding().left = 0;
        this.getYTicks().getPadding().right = 0;
        super.layoutGraph();
    }

    /**
     * Clears the point to (0, 0) and replaces both data lists with new empty ones, so the 16-point
     * checks skip the curves and arrows until new data is set. Lists held by callers are not
     * cleared.
     */
    @Override
    public void reset() {
        super.reset();

        this.ptRfRg = new PointF();
        this.dataRef = new ArrayList<>();
        this.dataTst = new ArrayList<>();
    }

    /**
     * Stores the caller's list itself, not a copy. Later edits to it change what is drawn.
     */
    public final void setDataRef(@NotNull final ArrayList<PointF> list) {
        this.dataRef = list;
    }

    public final void setDataTst(@NotNull final ArrayList<PointF> list) {
        this.dataTst = list;
    }

    public final void setLabelRef(@NotNull final BaseGraph.Label value) {
        this.labelRef = value;
    }

    public final void setLabelTst(@NotNull final BaseGraph.Label value) {
        this.labelTst = value;
    }

    /**
     * Stores the caller's point itself. Values outside the axis ranges are allowed and only
     * clamped when drawn.
     */
    public final void setPtRfRg(@NotNull final PointF value) {
        this.ptRfRg = value;
    }

    /**
     * Only stores the flag. invalidate must run for layoutGraph to apply the new ranges and for
     * the view to redraw in the new mode.
     */
    public final void setRfRgPlot(final boolean rfRgPlot) {
        this.isRfRgPlot = rfRgPlot;
    }

    /**
     * Draws one arrow per hue index 0 to 15, from the reference point to the test point, each in
     * its colour from the table. Both lists need at least 16 points, otherwise nothing is drawn,
     * and points past index 15 are ignored.
     */
    public void drawVectors(@NotNull final Canvas canvas, @NotNull final ArrayList<PointF> refPoints, @NotNull final ArrayList<PointF> testPoints)
    {
        if (refPoints.size() < 16) {
            return;
        }
        if (testPoints.size() < 16) {
            return;
        }
        final Resources resources = this.getResources();
        final float density = resources.getDisplayMetrics().density;

        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAlpha(255);
        // A 1 px stroke, not scaled by density, gives the zero-area shaft in drawArrow a visible
        // line.
        paint.setStrokeWidth(1.0f);
        paint.setAntiAlias(true);
        // Arrowhead side length is 5 dp times the graph scale, for example 10 px at density 2 and
        // scale 1.
        final float headSize = 5.0f * density * BaseGraph.Companion.getScale();

        for (int i = 0; i < 16; ++i) {
            paint.setColor(this.getTM30_COLOR()[i]);

            final PointF refPixel = this.dataToPixel(refPoints.get(i));
            final PointF testPixel = this.dataToPixel(testPoints.get(i));
            // The reference pixel is the tail and the test pixel the tip, so each arrow points
            // from reference to test.
            this.drawArrow(canvas, headSize, refPixel, testPixel, paint);
        }
    }

    /**
     * Re-applies the graph layout whenever the view is invalidated.
     */
    @Override
    public void invalidate()
    {
        // Running layoutGraph after the base invalidate means every redraw request also re-applies
        // mode-dependent ranges and visibility.
        super.invalidate();
        this.layoutGraph();
    }

    /**
    *  Method from View class.
    */
    @Override
    protected void onDraw(@NotNull final Canvas canvas)
    {
        // The base drawing runs first, so the overlays for the current mode are painted on top of
        // it.
        super.onDraw(canvas);
        
        if (this.isRfRgPlot) {
            this.drawReferencePoint(canvas);
        }
        else {
            // Order sets the stacking: the reference curve, then the test curve over it, then the
            // arrows over both, then the legend last.
            this.drawClosedCurve(canvas, this.dataRef, Color.BLACK);
            this.drawClosedCurve(canvas, this.dataTst, Color.RED);
            this.drawVectors(canvas, this.dataRef, this.dataTst);
            this.drawLabels(canvas);
        }
    }
}
